package com.melderia.player

/**
 * What the player is doing now, as one immutable snapshot. Times are in seconds; sizes and
 * rates are 0 while unknown.
 */
data class PlaybackState(
    val url: String? = null,
    val fileLoaded: Boolean = false,
    val paused: Boolean = true,
    val position: Double = 0.0,
    val duration: Double = 0.0,
    val speed: Double = 1.0,
    val seeking: Boolean = false,
    /** Waiting for the network cache (mpv `paused-for-cache`). */
    val buffering: Boolean = false,
    val eofReached: Boolean = false,
    /** Seconds of media buffered ahead of the position. */
    val cacheSeconds: Double = 0.0,
    val chapters: List<Chapter> = emptyList(),
    /** Width / height of the picture as shown; 0 while unknown. */
    val displayAspect: Double = 0.0,
    /** Title and artist from the file's own tags, null when it has none. */
    val mediaTitle: String? = null,
    val mediaArtist: String? = null,
    /** Title and artist shown for an audio-only file (see [withAudioPresentation]). */
    val musicTitle: String? = null,
    val musicArtist: String? = null,
    val audioOnly: Boolean = false,
    /** An audio visualiser graph is drawing in place of the picture. */
    val audioVisualizer: Boolean = false,
    val videoCodec: String? = null,
    val hwdec: String? = null,
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
    val videoFps: Double = 0.0,
) {
    /** A file is loaded and not paused. */
    val playing: Boolean get() = fileLoaded && !paused
}
