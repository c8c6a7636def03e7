package com.melderia.player

/**
 * The `--lavfi-complex` graphs for a visualiser. Each splits the audio track
 * [aid] into the audio output and a video drawn from it.
 */
object AudioVisualizerGraph {

    /**
     * The controller starts from this value too, so a fresh controller matches the default bars.
     */
    const val DEFAULT_ACCENT = 0x3DA5F4

    /** Frequency bars in [rgb]. */
    fun bars(audioTrackId: Int, rgb: Int = DEFAULT_ACCENT, profile: VisualizerProfile = VisualizerProfile.STANDARD): String {
        // Pads to six hex digits: 0x00FF00 gives "00FF00", not "FF00".
        val color = "%06X".format(rgb and 0xFFFFFF)
        return "[aid$audioTrackId]asplit=2[ao][vis];[vis]showfreqs=s=${profile.width}x${profile.height}" +
            ":mode=bar:cmode=combined:colors=0x$color" +
            ":fscale=log:ascale=cbrt:win_size=${profile.winSize}:win_func=hann:overlap=0:rate=" +
            "${profile.fps}:averaging=1[vo]"
    }

    /** A scrolling-free spectrum; it has no accent colour. */
    fun spectrum(audioTrackId: Int, profile: VisualizerProfile = VisualizerProfile.STANDARD): String =
        "[aid$audioTrackId]asplit=2[ao][vis];[vis]showspectrum=s=${profile.width}x${profile.height}" +
            ":mode=combined:color=cool:scale=cbrt:fscale=log:slide=replace:win_func=hann:overlap=0:fps=" +
            "${profile.fps}:legend=0[vo]"
}
