package com.melderia.player

enum class TrackType { AUDIO, VIDEO, SUBTITLE }

/**
 * One stream of the loaded file, as mpv's `track-list` lists it. [image] marks a picture
 * (cover art) rather than a moving video.
 */
data class Track(
    val id: Int,
    val type: TrackType,
    val selected: Boolean = false,
    val image: Boolean = false,
    val codec: String? = null,
    val title: String? = null,
    val lang: String? = null,
    val external: Boolean = false,
)
