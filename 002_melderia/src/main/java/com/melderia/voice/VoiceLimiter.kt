package com.melderia.voice

import kotlin.math.exp
import kotlin.math.roundToInt

/**
 * Floating-point lookahead-limited voice mixer.
 *
 * Every source × gain is accumulated in f32 and only the result is converted
 * to int16, with (1) a soft knee shaping everything above 0.86 of the ceiling
 * and (2) a lookahead envelope that pulls the gain down before a peak arrives,
 * so output stays at or below the ceiling (-1 dBFS by default). The lookahead
 * window (2 ms by default) adds that much delay.
 *
 * [mixAndLimit] mixes a list of tracks in one call; callers can instead
 * accumulate with [accumulateFloat] and convert once via [limitToPcm16] so the
 * limiter envelope sees the total level.
 */
class VoiceLimiter(
    private val sampleRate: Int = 48000,
    val lookAheadSamples: Int = sampleRate * 2 / 1000,
    val ceilingDbFs: Double = CEILING_DBFS,
) {
    /**
     * −1 dBFS gives about 0.891 linear, so ceilingPcm16 is about 29204.
     */
    val ceilingLinear: Float = Math.pow(10.0, ceilingDbFs / 20.0).toFloat()

    /** PCM16 full-scale the ceiling maps to (output is hard-bounded to ±this). */
    val ceilingPcm16: Int = (Short.MAX_VALUE.toDouble() * ceilingLinear).roundToInt()

    /** Soft-knee onset: below this the mix passes through unchanged. */
    private val kneeLinear: Float = ceilingLinear * 0.86f

    /** Lookahead targets 94% of ceiling. */
    private val attackTargetCeiling: Float = ceilingLinear * 0.94f

    /**
     * With 96 lookahead samples this is 1 − exp(−2.5/96) ≈ 0.026 per sample, which is about 2.5
     * time constants within the window.
     */
    private val attackCoeff: Float = 1f - exp(-2.5 / lookAheadSamples.coerceAtLeast(1)).toFloat()
    /**
     * Release has an 80 ms time constant: 3840 samples at 48 kHz.
     */
    private val releaseCoeff: Float = 1f - exp(-1.0 / (sampleRate * 0.08).coerceAtLeast(1.0)).toFloat()
    private val holdSamplesMax: Int = sampleRate * 10 / 1000    // 10 ms

    private var envGain = 1f                // 1 = unity
    private var holdCounter = 0
    private var delay = FloatArray(0)       // lookahead tail

    /** Resets the envelope, hold counter and lookahead tail. */
    fun reset() {
        envGain = 1f
        holdCounter = 0
        delay = FloatArray(0)
    }

    /**
     * One output block of [frameSamples] from every track, each scaled by its
     * gain. Tracks with gain ≤ 0 or empty PCM are skipped; with none left the
     * output is silence, and the limiter state still advances.
     */
    fun mixAndLimit(tracks: List<Pair<ShortArray, Float>>, frameSamples: Int = VoicePcm.frameSamples): ShortArray {
        val mix = FloatArray(frameSamples)
        for ((pcm, gain) in tracks) {
            if (gain <= 0f || pcm.isEmpty()) continue
            val n = minOf(frameSamples, pcm.size)
            // Dividing by 32768 scales int16 to [−1, 1). Shorter PCM leaves the rest of the mix
            // untouched, and longer PCM is cut to frameSamples.
            val g = gain / 32768f
            for (i in 0 until n) mix[i] += pcm[i] * g
        }
        return limitToPcm16(mix, frameSamples)
    }

    /**
     * Adds one source, normalised to f32 and scaled by [gain], into a
     * caller-owned float mix without converting, so several sources can be
     * limited together via [limitToPcm16].
     */
    fun accumulateFloat(floatMix: FloatArray, pcm: ShortArray, gain: Float) {
        if (gain <= 0f || pcm.isEmpty()) return
        val n = minOf(floatMix.size, pcm.size)
        val g = gain / 32768f
        for (i in 0 until n) floatMix[i] += pcm[i] * g
    }

    /**
     * f32 mix → lookahead envelope + soft knee → hard-bounded PCM16.
     * [floatMix] is read for [count] samples into [out]; the output is delayed
     * by the lookahead window.
     */
    fun limitToPcm16(floatMix: FloatArray, count: Int = floatMix.size, out: ShortArray = ShortArray(count)): ShortArray {
        val n = minOf(count, minOf(floatMix.size, out.size))
        val la = lookAheadSamples.coerceAtLeast(1)
        // The tail starts as la zeros, so the first la output samples are silence from the
        // lookahead delay.
        if (delay.size != la) delay = FloatArray(la)     // first use after reset
        // Work buffer = delay tail (la samples) + current block.
        val work = FloatArray(la + n)
        System.arraycopy(delay, 0, work, 0, la)
        System.arraycopy(floatMix, 0, work, la, n)
        for (i in 0 until n) {
            // 1) Lookahead peak over the NEXT la work samples (current included).
            var aheadPeak = 0f
            // Near the end of a block the window is clipped at the end of the buffer, so the last
            // samples see less than the full lookahead.
            val end = minOf(work.lastIndex, i + la)
            var j = i
            while (j <= end) {
                val a = kotlin.math.abs(work[j])
                if (a > aheadPeak) aheadPeak = a
                j++
            }
            // 2) Attack: if the window would exceed the target ceiling, lower
            //    the envelope before the peak reaches the output.
            val needed = if (aheadPeak > attackTargetCeiling) attackTargetCeiling / aheadPeak else 1f
            // 3) Envelope: attack down, hold, then release back up.
            if (needed < envGain) {
                envGain += (needed - envGain) * attackCoeff
                // Force-snap so the current sample cannot exceed the ceiling
                // while the smoothing is still catching up.
                val instantAbs = kotlin.math.abs(work[i])
                // For example, a sample of 1.2 with a 0.891 ceiling snaps envGain to about 0.743.
                if (instantAbs * envGain > ceilingLinear) envGain = ceilingLinear / instantAbs
                // Each attack step restarts a 10 ms hold (480 samples at 48 kHz) before release
                // may begin.
                holdCounter = holdSamplesMax
            } else if (holdCounter > 0) {
                holdCounter--
            } else {
                // Release toward the needed gain once the hold has run out.
                envGain += (needed - envGain) * releaseCoeff
            }
            // 4) Apply gain + soft-knee saturator (identity below the knee),
            //    then hard-bound to the final ceiling.
            val sample = softClip(work[i] * envGain)
            val pcm = (sample * Short.MAX_VALUE).roundToInt().coerceIn(-ceilingPcm16, ceilingPcm16)
            out[i] = pcm.toShort()
        }
        // Roll the lookahead tail forward.
        System.arraycopy(work, n, delay, 0, la)
        return out
    }

    /** Soft-knee saturator: identity below [kneeLinear], smoothly bounded at
     * [ceilingLinear] above it. */
    private fun softClip(x: Float): Float {
        val ax = kotlin.math.abs(x)
        if (ax <= kneeLinear) return x
        // The floor prevents division by zero if the knee equals the ceiling.
        val span = (ceilingLinear - kneeLinear).coerceAtLeast(1e-5f)
        val over = (ax - kneeLinear) / span
        // tanh approaches 1, so y approaches the ceiling without exceeding it. The knee is about
        // 0.766 at the default ceiling.
        val y = kneeLinear + span * kotlin.math.tanh(over)
        val bounded = minOf(y, ceilingLinear)
        return if (x >= 0f) bounded else -bounded
    }

    companion object {
        /** Default PCM16 ceiling, dBFS. */
        const val CEILING_DBFS = -1.0
    }
}
