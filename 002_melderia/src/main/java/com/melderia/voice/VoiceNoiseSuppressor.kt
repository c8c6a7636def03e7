package com.melderia.voice

import kotlin.math.PI
import kotlin.math.cos

/**
 * 48 kHz mono noise suppression with 480-sample (10 ms) frames: per-band spectral subtraction
 * against a running noise estimate, plus an SNR speech detector that can hard-gate non-speech
 * frames to silence.
 */
class VoiceNoiseSuppressor {
    /**
     * Starts non-empty, so the doubling in ensure always reaches the needed size.
     */
    private var pending = ShortArray(FRAME * 4)
    private var pendingLen = 0
    private val noisePow = DoubleArray(BINS) { 1e-6 }
    private var noiseInited = false
    private var speechRun = 0
    private var enabled = true
    private var hardGate = true

    /** Whether the last processed frame was classified as speech. */
    var lastSpeech = true
        private set

    /** Discards buffered partial-frame samples. */
    fun flushPending() {
        pendingLen = 0
    }

    /** Turn the whole DSP chain on/off. ON by default. */
    fun setEnabled(on: Boolean) {
        enabled = on
        if (!on) {
            pendingLen = 0
            lastSpeech = true
        }
    }

    fun isEnabled(): Boolean = enabled

    /** When on, frames classified as non-speech are replaced by silence. */
    fun setHardGate(on: Boolean) {
        hardGate = on
    }

    fun isHardGate(): Boolean = hardGate

    /**
     * Accepts arbitrary-length input, internally matches the 480-sample frame size.
     * Pending samples always carry leftover partial frames between calls.
     */
    fun process(input: ShortArray): ShortArray {
        // When disabled, input passes through with no framing delay.
        if (!enabled) return input.copyOf()
        if (input.isEmpty()) return ShortArray(0)
        ensure(pendingLen + input.size)
        System.arraycopy(input, 0, pending, pendingLen, input.size)
        pendingLen += input.size

        val out = ArrayList<Short>(pendingLen)
        var offset = 0
        // Only whole frames are emitted. For example, 700 samples in gives 480 out and keeps 220
        // for the next call.
        while (pendingLen - offset >= FRAME) {
            val frame = pending.copyOfRange(offset, offset + FRAME)
            val processed = processFrame(frame)
            for (s in processed) out.add(s)
            offset += FRAME
        }
        if (offset > 0) {
            val remain = pendingLen - offset
            System.arraycopy(pending, offset, pending, 0, remain)
            pendingLen = remain
        }
        return out.toShortArray()
    }

    fun reset() {
        pendingLen = 0
        noisePow.fill(1e-6)
        noiseInited = false
        speechRun = 0
        lastSpeech = true
    }

    /** Process exactly one frame. */
    private fun processFrame(frame: ShortArray): ShortArray {
        // Hann window
        val windowed = DoubleArray(FRAME) { n ->
            val w = 0.5 - 0.5 * cos(2.0 * PI * n / (FRAME - 1))
            (frame[n] / 32768.0) * w
        }
        // 48 overlapping band powers
        val mag = bandMags(windowed)
        val energy = mag.average()

        // The noise floor is seeded from this frame, so its SNR is at most 1. After a reset, the
        // first frame is therefore non-speech and, with the hard gate on, silenced.
        if (!noiseInited) {
            for (i in 0 until BINS) noisePow[i] = maxOf(mag[i], 1e-8)
            noiseInited = true
        }

        val noiseMean = noisePow.average().coerceAtLeast(1e-12)
        val snr = energy / noiseMean

        // Hysteresis: a lower threshold keeps speech going once it has started.
        val speech = snr > 2.8 || (speechRun > 0 && snr > 1.5)

        // Update the running noise floor: barely during speech, faster while quiet.
        if (speech) {
            // With the cap at 10, up to nine non-speech frames (90 ms) still pass as speech after
            // a long run.
            speechRun = minOf(10, speechRun + 1)
            for (i in 0 until BINS) {
                noisePow[i] = 0.998 * noisePow[i] + 0.002 * mag[i]
            }
        } else {
            speechRun = maxOf(0, speechRun - 1)
            for (i in 0 until BINS) {
                // A 0.08 step tracks the floor within roughly 12 frames, while the 0.002 step used
                // during speech needs about 500.
                noisePow[i] = 0.92 * noisePow[i] + 0.08 * mag[i]
            }
        }
        lastSpeech = speechRun > 0
        if (!lastSpeech && hardGate) return ShortArray(FRAME)

        // Spectral subtraction gain per band, floored at 0.08.
        val gains = DoubleArray(BINS) { i ->
            val n = noisePow[i]
            val s = mag[i]
            ((s - 1.15 * n) / maxOf(s, 1e-12)).coerceIn(0.08, 1.0)
        }

        // apply gains to the time-domain frame band by band
        val out = ShortArray(FRAME)
        val hop = FRAME / BINS
        for (n in 0 until FRAME) {
            // Gain b scales the unwindowed samples 10b..10b+9.
            val b = (n / hop).coerceIn(0, BINS - 1)
            val v = frame[n].toInt() * gains[b]
            out[n] = v.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }

        // Fade in the first 48 samples right after speech onset.
        if (speech && speechRun in 1..2) {
            for (i in 0 until 48) {
                val f = (i + 1) / 48.0
                out[i] = (out[i] * f).toInt().toShort()
            }
        }
        return out
    }

    /** Mean power of 48 bands, each two hops wide and overlapping by one hop. */
    private fun bandMags(x: DoubleArray): DoubleArray {
        val out = DoubleArray(BINS)
        var start = 0
        for (b in 0 until BINS) {
            var sum = 0.0
            // Bands start every 10 samples and span 20. The last band starts at 470 and spans only
            // 10.
            val end = minOf(FRAME, start + (FRAME / BINS) * 2)
            for (i in start until end) sum += x[i] * x[i]
            out[b] = sum / (end - start).coerceAtLeast(1)
            start += FRAME / BINS
        }
        return out
    }

    private fun ensure(need: Int) {
        if (need <= pending.size) return
        var n = pending.size
        while (n < need) n *= 2
        pending = pending.copyOf(n)
    }

    companion object {
        const val FRAME = 480
        private const val BINS = 48
    }
}
