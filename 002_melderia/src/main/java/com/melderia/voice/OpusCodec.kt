package com.melderia.voice

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusException
import io.github.jaredmdobson.concentus.OpusSignal
import kotlin.math.roundToInt

/**
 * Wrapper de codec Opus usando Concentus (puro JVM, sin nativos).
 *
 * Formato estándar de llamada: 48 kHz, mono, 20 ms = 960 muestras por frame.
 */
class OpusCodec(
    bitrate: Int = 48000,
    private val fec: Boolean = true,
    dtx: Boolean = false,
    val sampleRate: Int = 48000,
    val channels: Int = 1,
    complexity: Int = defaultComplexity(),
) {
    /**
     * MAX_PAYLOAD_BYTES is only declared here; the encoder writes into encBuf, which is 512 bytes.
     */
    companion object {
        const val MIN_BITRATE = 24000
        const val MAX_BITRATE = 128000
        const val MAX_PAYLOAD_BYTES = 1144
        const val MIN_FEC_LOSS_PERCENT = 0
        const val INITIAL_FEC_LOSS_PERCENT = MIN_FEC_LOSS_PERCENT

        fun isAndroidRuntime(): Boolean {
            val vm = System.getProperty("java.vm.name").orEmpty()
            val vendor = System.getProperty("java.vendor").orEmpty()
            val runtime = System.getProperty("java.runtime.name").orEmpty()
            return vm.contains("Dalvik", ignoreCase = true) ||
                vendor.contains("Android", ignoreCase = true) ||
                runtime.contains("Android", ignoreCase = true)
        }

        fun defaultComplexity(
            isAndroid: Boolean = isAndroidRuntime(),
            cpuCores: Int = Runtime.getRuntime().availableProcessors(),
        ): Int {
            // Outside Android, complexity is always 10. On Android it drops with fewer cores: 8 or
            // more cores give 10, 6–7 give 9, fewer give 8.
            if (!isAndroid) return 10
            return when {
                cpuCores >= 8 -> 10
                cpuCores >= 6 -> 9
                else -> 8
            }
        }

        /**
         * El presupuesto base es el techo. Hasta 2% de pérdida se respeta
         * intacto; con más pérdida se reduce gradualmente, como mínimo al 45%
         * del base y nunca por debajo de [MIN_BITRATE].
         */
        fun adaptBitrateForLoss(baseBitrate: Int, lossPercent: Int): Int {
            // The base is clamped first, so the result can never exceed the clamped ceiling.
            val base = baseBitrate.coerceIn(MIN_BITRATE, MAX_BITRATE)
            val loss = lossPercent.coerceIn(0, 100)
            if (loss <= 2) return base
            // With base 48000: loss 10 gives factor 0.88, so 42240; loss 25 gives 0.61, so 29280;
            // loss 50 gives 0.485, so 23280, which is raised to MIN_BITRATE 24000. The branches
            // meet at 10 and 25, so the curve has no jumps. The 0.45 floor is reached at loss 57.
            val factor = when {
                loss <= 10 -> 1.0 - ((loss - 2) * 0.015)
                loss <= 25 -> 0.88 - ((loss - 10) * 0.018)
                else -> (0.61 - ((loss - 25) * 0.005)).coerceAtLeast(0.45)
            }
            return (base * factor).roundToInt().coerceIn(MIN_BITRATE, base)
        }
    }

    /**
     * 48000 / 50 = 960 samples per channel. This is exactly 20 ms only when sampleRate is a
     * multiple of 50.
     */
    val frameSamples = sampleRate / 50 // 20 ms
    val baseBitrate = bitrate.coerceIn(MIN_BITRATE, MAX_BITRATE)
    /**
     * This holds the requested ceiling before loss adaptation, while encoder.bitrate holds the
     * adapted value, so effectiveBitrate and currentBitrate can differ.
     */
    @Volatile private var targetBitrate = baseBitrate
    @Volatile var reportedLossPercent = INITIAL_FEC_LOSS_PERCENT
        private set

    private val encoder: OpusEncoder = OpusEncoder(
        sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP
    ).apply {
        // El bitrate inicial es el techo; updatePacketLoss lo reduce según el
        // porcentaje de pérdida que informa el receptor.
        this.bitrate = baseBitrate
        useInbandFEC = fec
        useDTX = dtx
        // Complexity is clamped to 1..10 whatever value the constructor receives.
        this.complexity = complexity.coerceIn(1, 10)
        packetLossPercent = INITIAL_FEC_LOSS_PERCENT
        signalType = OpusSignal.OPUS_SIGNAL_VOICE
        useVBR = true
        useConstrainedVBR = true
    }
    private val decoder = OpusDecoder(sampleRate, channels)

    private val encBuf = ByteArray(512)
    private val decBuf = ShortArray(frameSamples * channels)

    val currentBitrate: Int get() = synchronized(encoder) { encoder.bitrate }
    val effectiveBitrate: Int get() = targetBitrate
    val effectiveChannels: Int get() = channels

    /** Cambia el bitrate en caliente (adaptación de calidad por red). */
    fun setBitrate(bitrate: Int) {
        val next = bitrate.coerceIn(MIN_BITRATE, MAX_BITRATE)
        // The unadapted value is kept so that a later updatePacketLoss recomputes from the
        // ceiling, not from an already reduced bitrate.
        targetBitrate = next
        synchronized(encoder) { encoder.bitrate = adaptBitrateForLoss(next, reportedLossPercent) }
    }

    val complexity: Int get() = synchronized(encoder) { encoder.complexity }
    val application: OpusApplication get() = synchronized(encoder) { encoder.application }
    val signalType: OpusSignal get() = synchronized(encoder) { encoder.signalType }
    val vbr: Boolean get() = synchronized(encoder) { encoder.useVBR }
    val constrainedVbr: Boolean get() = synchronized(encoder) { encoder.useConstrainedVBR }
    val inbandFec: Boolean get() = synchronized(encoder) { encoder.useInbandFEC }
    val dtx: Boolean get() = synchronized(encoder) { encoder.useDTX }
    val packetLossPercent: Int get() = synchronized(encoder) { encoder.packetLossPercent }

    /** Aplica el reporte de pérdida real del receptor al encoder. */
    fun updatePacketLoss(lossPercent: Int) {
        val clamped = lossPercent.coerceIn(0, 100)
        // This is stored even without FEC, so the bitrate is still reduced for loss.
        reportedLossPercent = clamped
        synchronized(encoder) {
            // Sin FEC el encoder no recibe la pérdida informada.
            encoder.packetLossPercent = if (fec) clamped else 0
            encoder.bitrate = adaptBitrateForLoss(targetBitrate, clamped)
        }
    }

    /** Codifica un frame PCM16 (`frameSamples*channels` muestras). Retorna null si no hay muestras suficientes o falla la codificación. */
    fun encode(pcm: ShortArray, offset: Int = 0): ByteArray? {
        val available = pcm.size - offset
        val needed = frameSamples * channels

        val inputPcm: ShortArray
        val inputOffset: Int
        if (available >= needed) {
            // Frame completo: se codifica directamente desde el arreglo de entrada.
            inputPcm = pcm
            inputOffset = offset
        } else if (channels == 2 && available >= frameSamples) {
            // El codec es estéreo pero llegó un frame mono: se duplica el
            // canal (L==R) para cumplir el formato del encoder.
            inputPcm = VoicePcm.monoToStereo(pcm, offset, frameSamples)
            // The duplicated array starts at index 0, not at the caller's offset.
            inputOffset = 0
        } else {
            return null
        }

        // The lock also guards the shared encBuf. The result is copied out before the lock is
        // released, so each caller gets its own array.
        return synchronized(encoder) {
            try {
                // frameSamples is per channel; the encoder reads frameSamples*channels shorts from
                // inputOffset.
                val n = encoder.encode(inputPcm, inputOffset, frameSamples, encBuf, 0, encBuf.size)
                if (n <= 0) null else encBuf.copyOf(n)
            } catch (e: OpusException) {
                null
            }
        }
    }

    /** Decodifica un paquete. Si [fec] es true, usa los datos FEC in-band del paquete. */
    fun decode(opus: ByteArray, fec: Boolean = false): ShortArray? {
        // The lock guards the shared decBuf as well as the decoder state.
        return synchronized(decoder) {
            try {
                val n = decoder.decode(opus, 0, opus.size, decBuf, 0, frameSamples, fec)
                // n counts samples per channel, so the copy length is n*channels.
                if (n <= 0) null else decBuf.copyOf(n * channels)
            } catch (e: OpusException) {
                null
            }
        }
    }

    /** Pérdida de paquete sin FEC: ocultación (PLC) de un frame. */
    fun decodePlc(): ShortArray? {
        return synchronized(decoder) {
            try {
                // A null packet with zero length makes the decoder conceal one frame.
                val n = decoder.decode(null, 0, 0, decBuf, 0, frameSamples, false)
                if (n <= 0) null else decBuf.copyOf(n * channels)
            } catch (e: OpusException) {
                null
            }
        }
    }

    /** FEC in-band: recupera el frame perdido con datos del paquete siguiente. */
    fun decodeFec(nextPacket: ByteArray): ShortArray? {
        // An empty next packet carries no FEC data, so this falls back to concealment.
        if (nextPacket.isEmpty()) return decodePlc()
        return decode(nextPacket, fec = true)
    }
}
