package com.melderia.player

/**
 * audioId falls back to the first audio track when none is flagged selected, so an audio-only list
 * always yields an id.
 */
object AudioOnly {

    /**
     * True when the current tracks are sound with no picture to show: at least
     * one audio track and no video. Embedded cover art is a video track with
     * image = true rather than a real video stream, so attached covers count as
     * absence of video.
     */
    fun isAudioOnly(tracks: List<Track>): Boolean =
        tracks.any { it.type == TrackType.AUDIO } &&
            tracks.none { it.type == TrackType.VIDEO && !it.image }

    /** The selected audio track's id, else the first audio track's; null unless [isAudioOnly]. */
    fun audioId(tracks: List<Track>): Int? =
        if (!isAudioOnly(tracks)) null
        else tracks.firstOrNull { it.type == TrackType.AUDIO && it.selected }?.id
            ?: tracks.firstOrNull { it.type == TrackType.AUDIO }?.id
}
