/*
 * Converts and measures 48 kHz int16 voice PCM: it handles channel layout between mono, stereo and
 * interleaved int16 or Float32, resampling, gain, synthetic test signals and level metrics (RMS,
 * dBFS, K-weighted loudness). The object's helpers keep no state between calls. FrameAccumulator
 * is the one stateful part: it cuts pushes of any length into fixed frames and carries the
 * remainder in a single growing buffer, so pushes must arrive in stream order and clear() is
 * needed when a stream restarts.
 */
package com.melderia.voice

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** PCM helpers for voice (20ms @ 48 kHz mono int16). */
object VoicePcm {
    const val SAMPLE_RATE = 48_000
    const val CHANNELS = 1
    const val STEREO_CHANNELS = 2
    const val FRAME_MS = 20
    /**
     * 48000 * 20 / 1000 = 960 samples per 20 ms mono frame.
     */
    val frameSamples: Int get() = SAMPLE_RATE * FRAME_MS / 1000

    // Fixed capture gain applied when no AGC stage is active.
    const val FIXED_CAPTURE_MAKEUP = 4.0f

    /**
     * Bad rates give an empty array and equal rates give a copy. Otherwise a fresh
     * StreamingResampler is built on every call, so each buffer is resampled on its own with no
     * continuity from earlier calls.
     */
    fun resampleMono(input: ShortArray, inRate: Int, outRate: Int = SAMPLE_RATE): ShortArray {
        if (inRate <= 0 || outRate <= 0) return ShortArray(0)
        if (inRate == outRate) return input.copyOf()
        if (input.isEmpty()) return ShortArray(0)
        return StreamingResampler(inRate, outRate).push(input)
    }

    /** Duplicate mono PCM into interleaved stereo. */
    fun monoToStereo(pcm: ShortArray, offset: Int = 0, frameSamples: Int = this.frameSamples): ShortArray {
        // Clamped to the samples left after offset and never negative. For example, a 500-sample
        // pcm with offset 100 and frameSamples 960 gives n = 400 and an 800-short output.
        val n = frameSamples.coerceAtMost(pcm.size - offset).coerceAtLeast(0)
        val out = ShortArray(n * 2)
        for (i in 0 until n) {
            val s = pcm[offset + i]
            out[i * 2] = s
            out[i * 2 + 1] = s
        }
        return out
    }

    /** Downmix interleaved int16 PCM to mono by averaging the channels of each frame. */
    fun interleavedPcm16ToMono(input: ShortArray, channels: Int): ShortArray {
        // A channel count below 1 is treated as mono.
        val ch = channels.coerceAtLeast(1)
        if (ch == 1) return input.copyOf()
        // A trailing partial frame is dropped: 7 samples over 2 channels give 3 frames.
        val frames = input.size / ch
        val out = ShortArray(frames)
        var i = 0
        for (f in 0 until frames) {
            var sum = 0
            // Summed in Int so int16 values cannot overflow. The integer division truncates toward
            // zero, so samples -3 and 0 give -1.
            for (c in 0 until ch) sum += input[i + c]
            out[f] = (sum / ch).toShort()
            i += ch
        }
        return out
    }

    /** Downmix interleaved Float32 PCM to mono int16. */
    fun interleavedFloatToMono(input: FloatArray, channels: Int): ShortArray {
        val ch = channels.coerceAtLeast(1)
        val frames = input.size / ch
        val out = ShortArray(frames)
        var i = 0
        for (f in 0 until frames) {
            var sum = 0f
            for (c in 0 until ch) sum += input[i + c]
            val mono = sum / ch
            // Scaled by 32767 and clamped, so 1.0 maps to 32767, -1.0 to -32767, and anything past
            // ±1 is clipped.
            out[f] = (mono * 32767f).roundToInt().coerceIn(-32768, 32767).toShort()
            i += ch
        }
        return out
    }

    /** Expand mono int16 to interleaved Float32, copying each sample to every channel. */
    fun monoToInterleavedFloat(mono: ShortArray, channels: Int): FloatArray {
        val ch = channels.coerceAtLeast(1)
        val out = FloatArray(mono.size * ch)
        for (i in mono.indices) {
            // Dividing by 32768 maps -32768 to exactly -1.0 and 32767 to just under 1.0.
            val v = mono[i] / 32768f
            for (c in 0 until ch) out[i * ch + c] = v
        }
        return out
    }

    /** Expand mono int16 to interleaved int16, copying each sample to every channel. */
    fun monoToInterleavedPcm16(mono: ShortArray, channels: Int): ShortArray {
        val ch = channels.coerceAtLeast(1)
        if (ch == 1) return mono.copyOf()
        val out = ShortArray(mono.size * ch)
        for (i in mono.indices) {
            val s = mono[i]
            for (c in 0 until ch) out[i * ch + c] = s
        }
        return out
    }

    /** Convert interleaved stereo to mono by averaging L/R. */
    fun stereoToMono(stereo: ShortArray, offset: Int = 0, frames: Int = (stereo.size - offset) / 2): ShortArray {
        // The default frame count drops an odd trailing sample.
        if (frames <= 0) return ShortArray(0)
        val out = ShortArray(frames)
        for (i in 0 until frames) {
            val idx = offset + i * 2
            val l = stereo[idx].toInt()
            // Only the right-channel index is clamped, so a frame reaching the last sample reuses
            // it as both channels.
            val r = stereo[(idx + 1).coerceAtMost(stereo.lastIndex)].toInt()
            out[i] = ((l + r) / 2).toShort()
        }
        return out
    }

    /** A steady sine tone — useful for end-to-end tone verification. */
    fun sine(hz: Double = 440.0, rate: Int = SAMPLE_RATE, frames: Int = 50, amplitude: Double = 0.4): ShortArray {
        // A frame here is 1/50 s, so the default 50 frames at 48000 Hz give 960 * 50 = 48000
        // samples, or one second.
        val n = (rate / 50) * frames
        val out = ShortArray(n)
        // Amplitude 0.4 gives a peak of 13107.
        val peak = (Short.MAX_VALUE * amplitude).roundToInt()
        for (i in 0 until n) {
            val v = sin(2.0 * PI * hz * i / rate) * peak
            out[i] = v.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return out
    }

    /** Estimate the dominant frequency by zero-crossing rate (fine for a pure tone). */
    fun estimateHz(pcm: ShortArray, rate: Int = SAMPLE_RATE): Double {
        if (pcm.size < 4) return 0.0
        var crossings = 0
        for (i in 1 until pcm.size) {
            // Zero counts as positive. A tone crosses twice per period, so one second of 440 Hz
            // gives about 880 crossings and 880 / 2 / 1 s = 440.
            if ((pcm[i - 1] < 0 && pcm[i] >= 0) || (pcm[i - 1] >= 0 && pcm[i] < 0)) crossings++
        }
        val seconds = pcm.size.toDouble() / rate
        return (crossings / 2.0) / seconds
    }

    /** Root-mean-square amplitude (0..32767 scale). */
    fun rms(pcm: ShortArray): Double {
        if (pcm.isEmpty()) return 0.0
        var sum = 0.0
        for (s in pcm) sum += s.toDouble() * s.toDouble()
        return sqrt(sum / pcm.size)
    }

    /** RMS in dBFS, where full-scale int16 is 0 dB and true digital silence is -100 dB. */
    fun rmsDbFs(pcm: ShortArray): Double {
        val value = rms(pcm)
        // Silence returns early so that log10(0) is never taken.
        if (value <= 0.0) return -100.0
        // Full scale is 32768, so an RMS of 32768 reads 0 dB; results are kept within -100..6.
        return (20.0 * log10(value / 32768.0)).coerceIn(-100.0, 6.0)
    }

    /**
     * Unity gain while an AGC stage is active; otherwise the fixed 4.0 makeup, about +12 dB.
     */
    fun discordMakeupGain(agcStageActive: Boolean): Float =
        if (agcStageActive) 1.0f else FIXED_CAPTURE_MAKEUP

    fun scale(pcm: ShortArray, gain: Float): ShortArray {
        // A gain of exactly 1.0, or an empty input, yields a plain copy. A zero or negative gain
        // yields silence rather than an inverted signal.
        if (pcm.isEmpty() || gain == 1.0f) return pcm.copyOf()
        if (gain <= 0.0f) return ShortArray(pcm.size)
        // Each product is rounded, then clipped: 10000 * 4.0 = 40000 becomes 32767.
        return ShortArray(pcm.size) { i ->
            (pcm[i] * gain).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    /**
     * Deterministic speech-like test signal: ten harmonics of [fundamentalHz] under a 4 Hz
     * syllable envelope, scaled to [rmsDbFs]. It is not intelligible speech.
     */
    fun speechLike(
        rate: Int = SAMPLE_RATE,
        frames: Int = 50,
        rmsDbFs: Double = -30.0,
        fundamentalHz: Double = 140.0,
    ): ShortArray {
        val n = (rate / 50) * frames
        if (n <= 0) return ShortArray(0)
        val raw = DoubleArray(n) { i ->
            val t = i.toDouble() / rate
            // The 4 Hz envelope swings between 0.48 and 1.0, so the signal never falls fully
            // silent.
            val syllable = 0.48 + 0.52 * (0.5 - 0.5 * cos(2.0 * PI * 4.0 * t))
            var glottal = 0.0
            for (k in 1..10) {
                // Harmonic weights fall from 1.0 at k=1 to 1/2.26, about 0.44, at k=10.
                val weight = 1.0 / (1.0 + 0.14 * (k - 1))
                glottal += weight * cos(2.0 * PI * (fundamentalHz * k) * t)
            }
            glottal * syllable
        }
        // The floor keeps an all-zero raw signal from dividing by zero.
        val rawRms = sqrt(raw.sumOf { it * it } / n).coerceAtLeast(1e-9)
        // The target RMS in int16 units: -30 dBFS gives 32768 * 0.0316, about 1036.
        val target = 32768.0 * 10.0.pow(rmsDbFs / 20.0)
        val scale = target / rawRms
        // Clamped symmetrically to ±32767.
        return ShortArray(n) { i ->
            (raw[i] * scale).roundToInt().coerceIn(-Short.MAX_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    /** BS.1770 K-weighted loudness over the whole buffer (ungated), for non-silence validation. */
    fun lufs(pcm: ShortArray): Double {
        if (pcm.isEmpty()) return -100.0
        // K-weighting: high-shelf biquad followed by high-pass biquad
        val b10 = 1.53512485958697
        val b11 = -2.69169618940638
        val b12 = 1.19839281085285
        val a11 = -1.69065929318241
        val a12 = 0.73248077421585
        val b20 = 1.0
        val b21 = -2.0
        val b22 = 1.0
        val a21 = -1.99004745483398
        val a22 = 0.99007225036621
        // Filter state starts at zero, so the first samples include the filters' start-up
        // transient.
        var x11 = 0.0; var x12 = 0.0; var y11 = 0.0; var y12 = 0.0
        var x21 = 0.0; var x22 = 0.0; var y21 = 0.0; var y22 = 0.0
        var sumSq = 0.0
        for (s in pcm) {
            val x0 = s.toDouble() / 32768.0
            val y1 = b10 * x0 + b11 * x11 + b12 * x12 - a11 * y11 - a12 * y12
            x12 = x11; x11 = x0; y12 = y11; y11 = y1
            val y2 = b20 * y1 + b21 * x21 + b22 * x22 - a21 * y21 - a22 * y22
            x22 = x21; x21 = y1; y22 = y21; y21 = y2
            sumSq += y2 * y2
        }
        val meanSq = sumSq / pcm.size
        // Near-zero filtered energy counts as silence and reads -100.
        if (meanSq <= 1e-12) return -100.0
        // The -0.691 offset is the BS.1770 constant. The mean square covers the whole buffer with
        // no gating, and the result is clamped to -100..6.
        return (-0.691 + 10.0 * log10(meanSq)).coerceIn(-100.0, 6.0)
    }

    /**
     * Accumulates PCM and emits fixed-[frameSamples] frames, keeping the remainder.
     * Reuses a single backing buffer between calls.
     */
    class FrameAccumulator(private val frameSamples: Int = VoicePcm.frameSamples) {
        /**
         * Starts with room for two frames and grows only by doubling.
         */
        private var buf = ShortArray(frameSamples * 2)
        private var filled = 0

        /**
         * Returns complete frames in order and keeps the leftover. With 960-sample frames, pushing
         * 1500 emits one frame and keeps 540; pushing 500 more reaches 1040, emits one frame and
         * keeps 80.
         */
        fun push(samples: ShortArray): List<ShortArray> {
            if (samples.isEmpty()) return emptyList()
            ensure(filled + samples.size)
            System.arraycopy(samples, 0, buf, filled, samples.size)
            filled += samples.size
            val out = ArrayList<ShortArray>()
            var offset = 0
            while (filled - offset >= frameSamples) {
                // Each frame is copied out, because buf is overwritten by later pushes.
                out.add(buf.copyOfRange(offset, offset + frameSamples))
                offset += frameSamples
            }
            if (offset > 0) {
                val remain = filled - offset
                // The remainder is moved to the front so the next push appends right after it.
                System.arraycopy(buf, offset, buf, 0, remain)
                filled = remain
            }
            return out
        }

        /**
         * Drops buffered samples but keeps the grown capacity.
         */
        fun clear() {
            filled = 0
        }

        private fun ensure(need: Int) {
            if (need <= buf.size) return
            var n = buf.size
            // Doubles until large enough: a 1920 buffer that needs 5000 grows to 3840, then 7680.
            while (n < need) n *= 2
            buf = buf.copyOf(n)
        }
    }
}
