package com.melderia.ui.player

import com.melderia.local.LocalMatcher
import com.melderia.player.PlaybackState
import com.melderia.player.SpectrumMotion

/**
 * Whether the player shows a picture for this file: not for audio-only files (a visualiser
 * counts as no picture), nor for a file named as audio before its tracks are known.
 */
fun playbackShowsVideo(state: PlaybackState, fileName: String): Boolean =
    !state.audioOnly && !(state.videoWidth == 0 && LocalMatcher.isAudio(fileName, null))

/**
 * The short line under the seek bar: the speed when it is not 1x and, with [showStats], the
 * picture size, codec, frame rate and hardware decoder. Empty when there is nothing to say.
 */
fun playbackInfo(state: PlaybackState, showStats: Boolean): String = buildList {
    if (state.speed != 1.0) add("%.2fx".format(state.speed))
    if (showStats) {
        if (state.videoWidth > 0) add("${state.videoWidth}x${state.videoHeight}")
        state.videoCodec?.let(::add)
        if (state.videoFps > 0) add("%.2f fps".format(state.videoFps))
        state.hwdec?.takeIf { it.isNotBlank() && it != "no" }?.let { add("hw $it") }
        if (state.buffering) add("cache %.0f s".format(state.cacheSeconds))
    }
}.joinToString(" · ")

/** The idle bars' animation state for one file: their heights (0..1) and the time so far. */
class IdleSpectrum {
    val levels = FloatArray(SpectrumMotion.BARS)
    var phase = 0f
}
