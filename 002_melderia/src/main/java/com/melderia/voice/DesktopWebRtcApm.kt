package com.melderia.voice

import dev.onvoid.webrtc.media.audio.AudioProcessing
import dev.onvoid.webrtc.media.audio.AudioProcessingConfig
import dev.onvoid.webrtc.media.audio.AudioProcessingStreamConfig

/**
 * Basic WebRTC Audio Processing (AEC/AGC/NS) wrapper for desktop, built on
 * webrtc-java's AudioProcessing API.
 *
 * Processing chain:
 *   1. processReverseStream(far_end reference) -- feed playback audio to APM first
 *   2. processStream(near_end) -- process mic signal: AEC removes echoed playback,
 *      AGC normalizes volume, NS removes background noise
 *
 * Mono and stereo frames are supported (channels are clamped to 1..2).
 *
 * Frame size: APM works on 10 ms frames (sampleRate / 100 samples per channel).
 * Our 20 ms frames are split into 2 sub-calls per direction.
 *
 * Thread safety: native calls and configuration changes run under a single lock,
 * so processCaptureFrame20ms and processReverseFrame20ms can be called from
 * different threads.
 */
class DesktopWebRtcApm(
    echoCancellation: Boolean = true,
    autoGainControl: Boolean = true,
    noiseSuppression: Boolean = true,
    private val sampleRate: Int = 48000,
    private val defaultStreamDelayMs: Int = DEFAULT_STREAM_DELAY_MS,
) : AutoCloseable {

    /**
     * Guards apm, closed, the applied* fields and the shared sub-frame buffers. Capture and
     * reverse calls reuse the same buffers, so they must never run concurrently.
     */
    private val lock = Any()
    private var apm: AudioProcessing? = null
    private var closed = false

    @Volatile var isAvailable = false; private set

    @Volatile var echoCancellationEnabled = echoCancellation; private set
    @Volatile var autoGainControlEnabled = autoGainControl; private set
    @Volatile var noiseSuppressionEnabled = noiseSuppression; private set

    // Last applied configuration -- applyConfig() is only called when something changes.
    private var appliedAec: Boolean? = null
    private var appliedAgc: Boolean? = null
    private var appliedNs: Boolean? = null

    // Diagnostics
    @Volatile var reverseFramesProcessed = 0L; private set
    @Volatile var captureFramesProcessed = 0L; private set

    // Pre-built mono and stereo stream configs
    private val monoConfig = AudioProcessingStreamConfig(sampleRate, 1)
    private val stereoConfig = AudioProcessingStreamConfig(sampleRate, 2)

    // 10 ms sub-frame sizes (APM processes 10 ms frames; our 20 ms frames need 2 sub-calls).
    private val subFrameSamplesPerChannel = sampleRate / 100 // 10 ms per channel
    /**
     * 16-bit PCM takes 2 bytes per sample. At 48000 Hz a 10 ms sub-frame is 480 samples per
     * channel, so the mono buffers hold 960 bytes and the stereo buffers 1920.
     */
    private val monoSubBufIn = ByteArray(subFrameSamplesPerChannel * 2)
    private val monoSubBufOut = ByteArray(subFrameSamplesPerChannel * 2)
    private val stereoSubBufIn = ByteArray(subFrameSamplesPerChannel * 4)
    private val stereoSubBufOut = ByteArray(subFrameSamplesPerChannel * 4)

    init {
        synchronized(lock) {
            try {
                val instance = AudioProcessing()
                apm = instance
                // Set before applyConfigLocked so that a rejected initial config can flip it back
                // to false.
                isAvailable = true
                applyConfigLocked(instance, echoCancellation, autoGainControl, noiseSuppression)
            } catch (_: Throwable) {
                // Native APM could not be created -- APM disabled, audio passes through unchanged.
                apm = null
                isAvailable = false
            }
        }
    }

    /**
     * Update AEC/AGC/NS configuration. Only reconfigures native APM if something changed.
     */
    fun configure(echoCancellation: Boolean, autoGainControl: Boolean, noiseSuppression: Boolean) {
        synchronized(lock) {
            echoCancellationEnabled = echoCancellation
            autoGainControlEnabled = autoGainControl
            noiseSuppressionEnabled = noiseSuppression
            // The flags are stored even when apm is missing or closed, so the all-off shortcut in
            // processCaptureFrame20ms still follows the latest request.
            val instance = apm ?: return
            if (closed) return
            // Skip if nothing changed
            if (appliedAec == echoCancellation && appliedAgc == autoGainControl && appliedNs == noiseSuppression) return
            applyConfigLocked(instance, echoCancellation, autoGainControl, noiseSuppression)
        }
    }

    private fun applyConfigLocked(
        instance: AudioProcessing,
        aec: Boolean,
        agc: Boolean,
        ns: Boolean,
    ) {
        // If applyConfig throws, the applied* fields keep their previous values.
        try {
            val cfg = AudioProcessingConfig()

            // --- AEC (Acoustic Echo Cancellation) ---
            // Uses the reverse stream (far-end audio) to remove echo from the mic signal.
            // The high-pass filter is enabled whenever either AEC or NS is on.
            cfg.highPassFilter.enabled = aec || ns
            cfg.echoCanceller.enabled = aec
            cfg.echoCanceller.enforceHighPassFiltering = true

            // --- Digital gain controller (webrtc-java 0.14 has no AGC1 settings to turn off) ---
            // Enabled only when AGC is requested.
            cfg.gainControl.enabled = agc
            // Zero fixed boost -- no blind amplification of very quiet sources.
            cfg.gainControl.fixedDigital.gainDb = 0f
            cfg.gainControl.adaptiveDigital.enabled = agc
            if (agc) {
                // With an initial gain of 8 dB and changes capped at 3 dB/s, reaching the 30 dB
                // maximum takes about (30 - 8) / 3 ≈ 7.3 s.
                cfg.gainControl.adaptiveDigital.headroomDb = 5f
                cfg.gainControl.adaptiveDigital.maxGainDb = 30f
                cfg.gainControl.adaptiveDigital.initialGainDb = 8f
                cfg.gainControl.adaptiveDigital.maxGainChangeDbPerSecond = 3f
                cfg.gainControl.adaptiveDigital.maxOutputNoiseLevelDbfs = -50f
            }

            // --- NS (Noise Suppression) ---
            cfg.noiseSuppression.enabled = ns
            cfg.noiseSuppression.level = NOISE_SUPPRESSION_LEVEL

            instance.applyConfig(cfg)
            appliedAec = aec
            appliedAgc = agc
            appliedNs = ns
        } catch (_: Throwable) {
            // Native config rejected. Mark APM unavailable so capture/playback paths fall
            // back to unprocessed audio.
            isAvailable = false
        }
    }

    /**
     * Feed far-end reference (audio about to be played to speakers).
     * Should be called before processCaptureFrame20ms for the same time window so AEC has
     * the reference signal to subtract.
     *
     * @param pcm 20 ms frame of output audio.
     * @param channels 1 (mono) or 2 (stereo).
     */
    fun processReverseFrame20ms(pcm: ShortArray, channels: Int = 1) {
        // This check runs without the lock as a fast exit. The apm and closed checks inside the
        // lock are the authoritative ones.
        if (!isAvailable) return
        val ch = channels.coerceIn(1, 2)
        val subSamples = subFrameSamplesPerChannel * ch
        // The frame must hold two 10 ms sub-frames, for example 1920 shorts for 48 kHz stereo.
        // Shorter frames are dropped, and samples past the first 20 ms are ignored.
        if (pcm.size < subSamples * 2) return
        synchronized(lock) {
            val instance = apm ?: return
            if (closed) return
            val streamCfg = if (ch == 2) stereoConfig else monoConfig
            val inBuf = if (ch == 2) stereoSubBufIn else monoSubBufIn
            val outBuf = if (ch == 2) stereoSubBufOut else monoSubBufOut
            try {
                repeat(2) { sub ->
                    shortsToLeBytes(pcm, sub * subSamples, subSamples, inBuf)
                    // The output of the reverse stream is not used. This call only feeds the
                    // far-end reference to AEC.
                    instance.processReverseStream(inBuf, streamCfg, streamCfg, outBuf)
                }
                // Incremented only when both sub-calls complete without throwing.
                reverseFramesProcessed++
            } catch (_: Throwable) {
                // A single-frame failure is ignored.
            }
        }
    }

    /**
     * Process mic capture frame: applies AEC (echo removal), AGC (volume), NS (noise).
     *
     * The whole "copy + stream delay + process + copy-back" sequence runs under a single
     * synchronized(lock) block.
     *
     * Result layout: `pcm` is copied into `result`, then each sub-frame is overwritten from
     * `outBuf` whenever processStream returns 0 (success). A sub-frame whose processStream
     * returns non-zero keeps the raw mic data from the copy.
     *
     * @param pcm 20 ms mic frame.
     * @param channels 1 or 2.
     * @param streamDelayMs mic-to-speaker roundtrip delay, clamped to 0..500 ms.
     * @return `pcm` unchanged (same reference) when APM is unavailable, all processing is
     *   off, the frame is too short, or a native call throws; otherwise a new array with
     *   APM output for successfully processed sub-frames and raw mic for the rest.
     */
    fun processCaptureFrame20ms(
        pcm: ShortArray,
        channels: Int = 1,
        streamDelayMs: Int = defaultStreamDelayMs,
    ): ShortArray {
        if (!isAvailable) return pcm
        // With AEC, AGC and NS all off there is nothing to compute -- skip the native call.
        if (!echoCancellationEnabled && !autoGainControlEnabled && !noiseSuppressionEnabled) return pcm
        val ch = channels.coerceIn(1, 2)
        val subSamples = subFrameSamplesPerChannel * ch
        // Same size rule as the reverse path. Any samples past the first 20 ms reach the result
        // unchanged through the copy.
        if (pcm.size < subSamples * 2) return pcm
        synchronized(lock) {
            val instance = apm ?: return pcm
            if (closed) return pcm
            val streamCfg = if (ch == 2) stereoConfig else monoConfig
            val inBuf = if (ch == 2) stereoSubBufIn else monoSubBufIn
            val outBuf = if (ch == 2) stereoSubBufOut else monoSubBufOut
            // Start from raw mic -- overwrite per successful sub-frame below.
            val result = pcm.copyOf()
            return try {
                repeat(2) { sub ->
                    shortsToLeBytes(pcm, sub * subSamples, subSamples, inBuf)
                    // Set stream delay so AEC can align the far-end reference with the
                    // near-end signal.
                    if (echoCancellationEnabled) {
                        // Set before every processStream call, so both sub-frames use the same
                        // clamped delay.
                        instance.setStreamDelayMs(streamDelayMs.coerceIn(0, 500))
                    }
                    val rc = instance.processStream(inBuf, streamCfg, streamCfg, outBuf)
                    // rc == 0 -> APM produced output; otherwise keep this sub-frame as raw mic.
                    if (rc == 0) leBytesToShorts(outBuf, result, sub * subSamples, subSamples)
                }
                // Counts the frame even when a sub-frame returned non-zero and kept raw mic data.
                captureFramesProcessed++
                result
            } catch (_: Throwable) {
                // Native call failed -- return raw mic.
                pcm
            }
        }
    }

    override fun close() {
        synchronized(lock) {
            // Makes close idempotent; a second call does nothing.
            if (closed) return
            closed = true
            isAvailable = false
            val instance = apm
            // Cleared before dispose, so calls made afterwards see null and pass audio through.
            apm = null
            // dispose() releases native resources; failures are ignored.
            try {
                instance?.dispose()
            } catch (_: Throwable) {
            }
        }
    }

    companion object {
        /** Default mic-to-speaker roundtrip delay for AEC reference alignment. */
        const val DEFAULT_STREAM_DELAY_MS: Int = 40

        /** Noise suppression level applied when NS is enabled. */
        val NOISE_SUPPRESSION_LEVEL: AudioProcessingConfig.NoiseSuppression.Level =
            AudioProcessingConfig.NoiseSuppression.Level.MODERATE

        /** Pack 16-bit little-endian PCM from [src] (ShortArray) into [dst] (ByteArray). */
        private fun shortsToLeBytes(
            src: ShortArray,
            srcOffset: Int,
            count: Int,
            dst: ByteArray,
        ) {
            for (i in 0 until count) {
                val s = src[srcOffset + i].toInt()
                // Writes the low byte first. For example, -2 (0xFFFE) becomes the bytes 0xFE,
                // 0xFF.
                dst[i * 2] = (s and 0xFF).toByte()
                dst[i * 2 + 1] = ((s ushr 8) and 0xFF).toByte()
            }
        }

        /** Unpack 16-bit little-endian PCM from [src] (ByteArray) into [dst] (ShortArray). */
        private fun leBytesToShorts(
            src: ByteArray,
            dst: ShortArray,
            dstOffset: Int,
            count: Int,
        ) {
            for (i in 0 until count) {
                // The low byte is masked to stop sign extension from setting the high bits. The
                // high byte keeps its sign, so 0xFE, 0xFF decode back to -2.
                val lo = src[i * 2].toInt() and 0xFF
                val hi = src[i * 2 + 1].toInt()
                dst[dstOffset + i] = ((hi shl 8) or lo).toShort()
            }
        }
    }
}
