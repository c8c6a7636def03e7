package com.melderia.voice

/**
 * Capture-rate choice and buffer sizing: which rate to open the device at
 * relative to the Opus rate, and how many resampling stages that costs.
 */
object VoiceDeviceClock {

    /** Common device sample rates. */
    val KNOWN_RATES = intArrayOf(48000, 44100, 96000, 88200, 32000, 24000, 22050, 16000)

    /**
     * Pick the rate to open a capture stream at: the native rate when it is
     * usable, otherwise the Opus rate.
     */
    fun openRate(nativeRate: Int, opusRate: Int = 48000): Int = when {
        // Native rate already matches: no resampling.
        nativeRate == opusRate -> opusRate
        // Usable native rates are opened as-is and resampled locally.
        nativeRate in MIN_USABLE_RATE..MAX_USABLE_RATE -> nativeRate
        else -> opusRate
    }

    /** Native rates outside this range fall back to the Opus rate. */
    private const val MIN_USABLE_RATE = 16000
    /**
     * The range is inclusive at both ends, so 16000 and 192000 are opened natively.
     */
    private const val MAX_USABLE_RATE = 192000

    /** Resample stages our pipeline adds vs. sending at the Opus rate: 0 when
     * the opened rate already matches, else 1. */
    fun appResampleStages(openedRate: Int, opusRate: Int = 48000): Int =
        if (openedRate == opusRate) 0 else 1

    /**
     * Buffer size in bytes: at least [minBytes], and at least two frames or two
     * bursts, whichever is larger (the burst term is capped at four frames).
     * A [burstFrames] of 0 drops the burst term.
     */
    fun lowLatencyBufferBytes(minBytes: Int, frameBytes: Int, burstFrames: Int = 0): Int {
        // Never less than 2 bytes, which is one int16 sample.
        val frame = frameBytes.coerceAtLeast(2)
        val twoFrames = frame * 2
        val fourFrames = frame * 4
        // Counts burst frames as 2-byte samples, doubled for two bursts. For example, 480 frames
        // gives 1920 bytes, capped at four frames.
        val twoBursts = if (burstFrames > 0) (burstFrames * 2 * 2).coerceAtMost(fourFrames) else 0
        val wanted = maxOf(twoFrames, twoBursts)
        return maxOf(minBytes, wanted)
    }
}
