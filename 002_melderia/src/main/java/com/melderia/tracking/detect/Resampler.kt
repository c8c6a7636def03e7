package com.melderia.tracking.detect

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.roundToInt

/**
 * Downmixes to mono and resamples an interleaved PCM stream to [outRate] with a
 * windowed-sinc FIR anti-alias filter running incrementally — the stream is
 * processed chunk by chunk as it arrives, never held whole.
 */
class Resampler(
    private val inRate: Int,
    private val channels: Int,
    private val sink: (ShortArray, Int) -> Unit,
    private val outRate: Int = 11025,
) {
    /**
     * Input frames per output frame, e.g. 44100 / 11025 = 4.0.
     */
    private val step = inRate.toDouble() / outRate
    /**
     * Cutoff in cycles per input frame at 45% of the lower rate: 11025 * 0.45 / 44100 ≈ 0.1125,
     * below the output Nyquist of 0.125.
     */
    private val taps = lowPass(cutoff = minOf(inRate, outRate) * 0.45 / inRate)
    private val half = taps.size / 2
    private var buffer = DoubleArray(maxOf(4096, taps.size * 4))   // unconsumed input, starting at `base`
    private var length = 0
    private var base = 0L           // input frame index of buffer[0]
    private var position = 0.0      // next output frame measured in input frames
    private val out = ShortArray(OUT_CHUNK)
    private var outCount = 0

    fun push(pcm: ShortArray, frames: Int) {
        if (length + frames > buffer.size) buffer = buffer.copyOf(maxOf(buffer.size * 2, length + frames))
        for (f in 0 until frames) {
            var sum = 0
            for (c in 0 until channels) sum += pcm[f * channels + c]
            // The channel average keeps mono at the same scale as one channel.
            buffer[length + f] = sum.toDouble() / channels
        }
        length += frames
        produce()
    }

    fun push(pcm: FloatArray, frames: Int) {
        if (length + frames > buffer.size) buffer = buffer.copyOf(maxOf(buffer.size * 2, length + frames))
        for (f in 0 until frames) {
            var sum = 0.0
            for (c in 0 until channels) sum += pcm[f * channels + c]
            // Float input treated as full scale at ±1.0 and scaled to the Short range before
            // filtering.
            buffer[length + f] = sum / channels * Short.MAX_VALUE
        }
        length += frames
        produce()
    }

    /** Zero-pads the input tail by half a filter window and emits any pending output. */
    fun flush() {
        pushMono(half) { 0.0 }
        if (outCount > 0) sink(out, outCount)
        outCount = 0
    }

    private inline fun pushMono(frames: Int, sample: (Int) -> Double) {
        if (length + frames > buffer.size) buffer = buffer.copyOf(maxOf(buffer.size * 2, length + frames))
        for (f in 0 until frames) buffer[length + f] = sample(f)
        length += frames
        produce()
    }

    private fun produce() {
        while (true) {
            val n = floor(position).toLong()
            // Window centered on n spans [n - half, n + half]; wait until all of it is buffered.
            if (n + 1 + half >= base + length) break
            val frac = position - n
            val s = filtered(n)
            val next = filtered(n + 1)
            // Linear interpolation between the two filtered frames, clamped to the 16-bit range.
            out[outCount++] = (s + (next - s) * frac).roundToInt().coerceIn(-32768, 32767).toShort()
            if (outCount == out.size) {
                sink(out, outCount)
                outCount = 0
            }
            position += step
        }
        // Drop buffered input no future window can reach.
        val keepFrom = floor(position).toLong() - half
        // Zero while position is still within half a window of the stream start.
        val drop = (keepFrom - base).coerceIn(0, length.toLong()).toInt()
        if (drop > 0) {
            System.arraycopy(buffer, drop, buffer, 0, length - drop)
            length -= drop
            base += drop
        }
    }

    private fun filtered(n: Long): Double {
        var sum = 0.0
        for (k in taps.indices) {
            val i = n - half + k - base
            // Frames below base only occur before input frame 0 and count as silence.
            if (i >= 0) sum += taps[k] * buffer[i.toInt()]
        }
        return sum
    }

    companion object {
        private const val TAPS = 63
        private const val OUT_CHUNK = 4096

        private fun lowPass(cutoff: Double): DoubleArray {
            val m = TAPS - 1
            val c = DoubleArray(TAPS) { i ->
                val x = i - m / 2.0
                val sinc = if (x == 0.0) 2 * cutoff else sin(2 * PI * cutoff * x) / (PI * x)
                // Blackman taper limits ripple from cutting the sinc off at 63 taps.
                val blackman = 0.42 - 0.5 * cos(2 * PI * i / m) + 0.08 * cos(4 * PI * i / m)
                sinc * blackman
            }
            val sum = c.sum()
            return DoubleArray(TAPS) { c[it] / sum }   // unit DC gain
        }
    }
}
