package com.melderia.voice

/**
 * Pure audio helpers and constants for the voice settings.
 *
 * Defaults are 48 kHz mono, 20 ms frames, 128 kbps.
 */
object DiscordSdkAudio {

    /** Default capture format: 48 kHz mono, 20 ms frames. */
    const val SAMPLE_RATE = 48_000
    const val CHANNELS = 1
    const val STEREO_CHANNELS = 2
    const val FRAME_MS = 20

    /** Default 128 kbps, tunable 24..128 kbps. */
    const val BITRATE = 128_000
    const val MIN_BITRATE = 24_000
    const val MAX_BITRATE = 128_000

    /** Discrete bitrate notches for Audio & Video. */
    val BITRATE_OPTIONS_BPS: List<Int> = listOf(32_000, 64_000, 96_000, 128_000)

    /** Percent maximums for input (100) and output (200) volume. */
    const val INPUT_VOLUME_MAX = 100f
    const val OUTPUT_VOLUME_MAX = 200f
    const val UNITY_PERCENT = 100f

    /** VAD as dBFS from -100 (loosest) to 0 (strictest). */
    const val VAD_THRESHOLD_MIN_DB = -100f
    const val VAD_THRESHOLD_MAX_DB = 0f
    const val VAD_THRESHOLD_DEFAULT_DB = -60f

    /** Availability of Krisp and DeepFilterNet noise suppression. */
    const val KRISP_AVAILABLE = false
    const val DEEPFILTERNET_AVAILABLE = true

    /** VoIP capture preference order. */
    fun preferredCaptureRates(): IntArray = intArrayOf(SAMPLE_RATE, 44_100, 16_000)

    /** Narrowband fallback rate. */
    const val NARROWBAND_FALLBACK_RATE = 8_000

    /** Voice playback shares the video's stream only on TV. */
    fun playbackSharesVideoStream(isTv: Boolean): Boolean = isTv

    /**
     * Built-in speaker is the default only on phones/tablets when the user has not selected another output
     * and no external output is connected.
     */
    fun playbackUsesBuiltInSpeaker(
        isTv: Boolean,
        userSelectedOutput: Boolean,
        externalOutputConnected: Boolean
    ): Boolean = !isTv && !userSelectedOutput && !externalOutputConnected

    /**
     * Raise call volume toward music/video loudness when it is quieter.
     * Floor 80% of max call index; match music ratio when music volume would be louder.
     */
    fun audibleCallStreamVolume(current: Int, maxCall: Int, music: Int, maxMusic: Int): Int {
        // Both maxima are raised to at least 1 so the ratio never divides by zero.
        val maxC = maxCall.coerceAtLeast(1)
        val maxM = maxMusic.coerceAtLeast(1)
        val musicRatio = (music.coerceAtLeast(0).toFloat() / maxM).coerceIn(0f, 1f)
        val floor = (maxC * 0.8f).toInt().coerceIn(1, maxC)
        val matched = (maxC * musicRatio).toInt().coerceIn(0, maxC)
        // target always stays in 1..maxCall, so the call stream is never set to silence.
        val target = maxOf(floor, matched).coerceIn(1, maxC)
        // The volume is never lowered. Example: maxCall 5, music 8 of 15, current 2 gives floor 4,
        // matched 2, result 4.
        return if (current >= target) current else target
    }

    /** Percent shown in Audio & Video for the user's mic/call capture gain. */
    fun inputVolumePercent(appGain: Float): Float = appGain.coerceIn(0f, 1f) * UNITY_PERCENT

    /** Human label for mic gain on the Audio & Video screen. */
    fun voiceGainPercentLabel(gain: Float): String =
        "${(gain.coerceAtLeast(0f) * UNITY_PERCENT + 0.5f).toInt()}%"

    /**
     * Output allows a boost up to 200%. Gain 1.5 shows 150, and gains above 2 clamp to 200.
     */
    fun outputVolumePercent(appGain: Float): Float = appGain.coerceIn(0f, 2f) * UNITY_PERCENT

    /** Map a percent slider to linear gain (100% = 1.0). */
    fun amplitudeFromPercent(percent: Float): Float = percent.coerceAtLeast(0f) / UNITY_PERCENT

    /** Convert dBFS VAD threshold to a linear RMS gate (full-scale 16-bit). */
    fun rmsAtDbFs(dbFs: Float): Double {
        // Out-of-range thresholds are clamped rather than rejected.
        val db = dbFs.coerceIn(VAD_THRESHOLD_MIN_DB, VAD_THRESHOLD_MAX_DB).toDouble()
        // -60 dBFS gives 32768 × 0.001 ≈ 32.8, and 0 dBFS gives full scale 32768.
        return 32768.0 * Math.pow(10.0, db / 20.0)
    }

    /**
     * Deafening implies not transmitting, even when selfMute is false.
     */
    fun transmits(selfMute: Boolean, selfDeaf: Boolean, wantTransmit: Boolean): Boolean =
        wantTransmit && !selfMute && !selfDeaf

    fun hearsOthers(selfDeaf: Boolean): Boolean = !selfDeaf
}
