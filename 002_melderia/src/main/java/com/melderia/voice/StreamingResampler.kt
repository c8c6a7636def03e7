package com.melderia.voice

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Streaming sample-rate converter (mono int16) built on a windowed-sinc
 * *polyphase* filter:
 *
 *  - A precomputed polyphase table (512 phases, 24 wings/side = 48 taps at a
 *    1:1 rate) encodes a Kaiser(β=8.6)-windowed sinc lowpass. The phase is
 *    linearly interpolated between the two adjacent rows, so the effective
 *    number of fractional positions is far higher than the table size.
 *  - When downsampling, the low-pass cutoff is scaled by the ratio and the
 *    kernel is stretched across more taps (up to 8×), so content above the new
 *    Nyquist is attenuated before it can fold back (anti-aliasing).
 *  - Every table row is normalized to unity DC gain.
 *
 * Callers push variable-size input blocks and get back a [ShortArray] of the
 * output samples that could be produced. Fractional position and filter
 * history carry across blocks, so block boundaries are seamless.
 *
 * Equal rates are an exact passthrough; a non-positive rate yields empty
 * output.
 *
 * Kernels are built once per rate pair and cached.
 */
class StreamingResampler(val inRate: Int, val outRate: Int = 48000) {

    // Polyphase kernel for this rate pair; null = exact passthrough.
    private val kernel: PolyphaseSincKernel? =
        if (inRate > 0 && outRate > 0 && inRate != outRate)
            /**
             * Kernels are shared through a cache keyed by the reduced rate ratio, so several
             * resamplers for the same pair build the table only once.
             */
            PolyphaseSincKernel.forRates(inRate, outRate) else null

    /** Filter window length used for this pair (1 == passthrough). Diagnostic. */
    val filterTaps: Int get() = kernel?.taps ?: 1

    /** Low-pass cutoff for this pair in Hz. */
    val cutoffHz: Double get() = kernel?.cutoffHz ?: (minOf(inRate, outRate) * 0.5)

    // Tail of the previous push the filter still needs (taps−1 frames),
    // prepended to the next push. Starts as silence.
    private var hold = FloatArray((kernel?.taps ?: 1) - 1)
    // Input position of the next output sample relative to the start of `hold`,
    // kept as a double so the fractional phase does not drift.
    private var frac = 0.0

    fun push(input: ShortArray): ShortArray {
        if (inRate <= 0 || outRate <= 0 || input.isEmpty()) return ShortArray(0)
        // Equal rates return a copy, so the caller may change the result without touching its own
        // input.
        val k = kernel ?: return input.copyOf()   // exact passthrough (rates equal)
        val taps = k.taps
        val pad = taps - 1

        // No state between pushes beyond `hold` and `frac`.
        if (hold.size < pad) {
            // Pads the front with silence so the buffer starts with at least taps−1 frames of
            // history.
            val fixed = FloatArray(pad)
            System.arraycopy(hold, 0, fixed, pad - hold.size, hold.size)
            // The next position moves with the real history so the padding is never read.
            frac += (pad - hold.size)
            hold = fixed
        }
        val buf = FloatArray(hold.size + input.size)
        System.arraycopy(hold, 0, buf, 0, hold.size)
        for (i in input.indices) buf[hold.size + i] = input[i].toFloat()

        // Each output reads `taps` frames starting at floor(t), so only
        // positions below buf.size − pad have all their taps in this buffer.
        val step = inRate.toDouble() / outRate
        val lastTappable = (buf.size - pad).toDouble()
        // Too little input to produce anything: the whole buffer becomes the history and frac is
        // unchanged, so short pushes add up until one output can be made.
        if (lastTappable <= frac) {                      // not enough history yet
            hold = buf; return ShortArray(0)
        }
        // Upper bound on outputs. For example, 44100→48000 gives step 0.91875; with lastTappable
        // 480 and frac 0, this is ceil(522.45) = 523.
        val estimate = ceil((lastTappable - frac) / step).toInt().coerceAtLeast(0)
        val out = ShortArray(estimate)
        var produced = 0
        var t = frac
        while (t < lastTappable && produced < estimate) {
            val base = t.toInt()
            val phase = t - base
            val v = k.convolve(buf, base, phase)
            // Sinc ringing can overshoot full scale on loud input, so the result is rounded and
            // then clamped to the int16 range.
            out[produced++] = v.roundToInt().coerceIn(-32768, 32767).toShort()
            t += step
        }

        // Keep everything from the integer part of the next position onward;
        // the fractional remainder becomes the new start phase.
        val keep = t.toInt().coerceIn(0, buf.size)
        hold = buf.copyOfRange(keep, buf.size)
        frac = t - keep

        // Trims the result when floating-point accumulation ends the loop before the estimate is
        // reached.
        return if (produced == out.size) out else out.copyOf(produced)
    }

    /**
     * Returns to the starting state of silent history and zero phase; the cached kernel is kept.
     */
    fun reset() {
        hold = FloatArray((kernel?.taps ?: 1) - 1)
        frac = 0.0
    }

    /**
     * Windowed-sinc polyphase kernel for one in→out rate pair.
     *
     * Row `p` of [table] holds the `taps` coefficients for fractional phase
     * `p / PHASES`; there are PHASES + 1 rows so interpolation can always read
     * the next row. The cutoff is 0.458 of the input rate (0.916 of its
     * Nyquist), scaled down by the ratio when downsampling.
     */
    class PolyphaseSincKernel private constructor(
        val inRate: Int,
        val outRate: Int,
        /** Window length in taps (= 2·wings). */
        val taps: Int,
        /** Low-pass cutoff in Hz (diagnostic). */
        val cutoffHz: Double,
        private val table: FloatArray, // (PHASES + 1) × taps
    ) {
        /**
         * Filtered value for the `taps` frames of [buf] starting at [base], at
         * fractional phase [frac] (clamped to [0, 1)); interpolates between the
         * two adjacent phase rows.
         */
        fun convolve(buf: FloatArray, base: Int, frac: Double): Float {
            // Keeps p at or below PHASES−1, so rowB (p+1) is always a real row of the PHASES+1
            // rows.
            val fclip = frac.coerceIn(0.0, 0.9999999)    // clamp below 1
            val pos = fclip * PHASES
            val p = pos.toInt().coerceIn(0, PHASES - 1)
            // For example, frac 0.3 gives pos 153.6, p 153 and pf 0.6: the result is 40% of row
            // 153 plus 60% of row 154.
            val pf = (pos - p).toFloat()
            var accA = 0f
            var accB = 0f
            val rowA = p * taps
            val rowB = rowA + taps
            for (i in 0 until taps) {
                // base + taps − 1 stays inside buf because push only calls this for t < buf.size −
                // (taps−1).
                val s = buf[base + i]
                accA += s * table[rowA + i]
                accB += s * table[rowB + i]
            }
            return accA + (accB - accA) * pf
        }

        companion object {
            private const val PHASES = 512
            private const val BASE_WINGS = 24            // 48 taps at 1:1
            private const val KAISER_BETA = 8.6
            private const val CUTOFF_PROPORTION = 0.916  // fraction of the input Nyquist

            private val cache = ConcurrentHashMap<Long, PolyphaseSincKernel>()

            fun forRates(inRate: Int, outRate: Int): PolyphaseSincKernel {
                // gcd(0, 0) is 0, so it is raised to 1 to avoid division by zero.
                val g = gcd(inRate, outRate).coerceAtLeast(1)
                // Packs the reduced ratio into one Long. For example, 44100:48000 reduces by 300
                // to 147:160, which is the same key as 88200:96000.
                val key = ((inRate / g).toLong() shl 32) or ((outRate / g).toLong() and 0xFFFF_FFFFL)
                // Guard against a ratio-key collision.
                val hit = cache[key]
                // Pairs that share a ratio have different absolute rates and cutoffHz, so a
                // mismatch rebuilds the kernel and replaces the entry.
                if (hit != null && hit.inRate == inRate && hit.outRate == outRate) return hit
                val built = build(inRate, outRate)
                // Bounds memory by dropping the whole cache once it holds more than 16 kernels.
                if (cache.size > 16) cache.clear()
                cache[key] = built
                return built
            }

            private fun build(inRate: Int, outRate: Int): PolyphaseSincKernel {
                val ratio = outRate.toDouble() / inRate
                // Downsampling: lower the cutoff to the output Nyquist and widen
                // the filter accordingly.
                val widen = if (ratio < 1.0) (1.0 / ratio).coerceAtMost(8.0) else 1.0
                // For example, 48000→16000 gives widen 3, wings 72 and taps 144. Widening is
                // capped at 8×, which is 192 wings.
                val wings = ceil(BASE_WINGS * widen).toInt().coerceAtLeast(BASE_WINGS)
                val taps = wings * 2

                // Normalized cutoff as a fraction of the input sample rate.
                val fc = if (ratio < 1.0) CUTOFF_PROPORTION * 0.5 * ratio else CUTOFF_PROPORTION * 0.5
                val cutoffHz = fc * inRate

                val invI0Beta = 1.0 / besselI0(KAISER_BETA)
                // Window argument is offset / wings (edge at ±1).
                val centre = wings - 1
                val table = FloatArray((PHASES + 1) * taps)
                for (p in 0..PHASES) {
                    val xFrac = p.toDouble() / PHASES     // phase in input frames
                    var sum = 0.0
                    for (i in 0 until taps) {
                        val pos = (i - centre) - xFrac                       // input-frame offset
                        // Clamping keeps 1 − rel² non-negative at the window edges.
                        val rel = (pos / wings).coerceIn(-1.0, 1.0)
                        val win = besselI0(KAISER_BETA * sqrt((1.0 - rel * rel).coerceAtLeast(0.0))) * invI0Beta
                        val arg = 2.0 * fc * pos
                        // Uses the limit sinc(0) = 1 instead of dividing 0 by 0.
                        val sinc = if (abs(arg) < 1e-9) 1.0 else sin(PI * arg) / (PI * arg)
                        val coeff = 2.0 * fc * sinc * win
                        table[p * taps + i] = coeff.toFloat()
                        sum += coeff
                    }
                    // Force unity DC gain for this phase.
                    if (abs(sum) > 1e-9) {
                        val inv = (1.0 / sum).toFloat()
                        for (i in 0 until taps) table[p * taps + i] *= inv
                    }
                }
                return PolyphaseSincKernel(inRate, outRate, taps, cutoffHz, table)
            }

            /** Modified Bessel function I₀ (series), for the Kaiser window. */
            private fun besselI0(x: Double): Double {
                var sum = 1.0
                var term = 1.0
                val half = x * 0.5
                // The series sums ((x/2)^k / k!)², stopping after 25 terms or once a term is
                // negligible against the total.
                for (k in 1..25) {
                    val r = half / k
                    term *= r * r
                    sum += term
                    if (term < sum * 1e-12) break
                }
                return sum
            }

            private fun gcd(a: Int, b: Int): Int {
                var x = a
                var y = b
                while (y != 0) { val t = x % y; x = y; y = t }
                return x
            }
        }
    }
}
