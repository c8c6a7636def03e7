/*
 * Denoises 16-bit PCM in place, one 480-sample hop per call, with a three-model speech enhancer on
 * ONNX Runtime. fromTarGz unpacks the model bundle and its config, opens one session per model and
 * builds the backend. processHop480 turns each hop into a windowed 960-point spectrum and keeps
 * rings of recent spectra. It derives ERB-band and low-bin complex features and runs the encoder,
 * then the ERB decoder and, depending on the estimated LSNR, the deep-filter decoder. The result
 * is optionally post-filtered, blended toward the delayed input and resynthesized by overlap-add.
 * All streaming state lives in the instance, so one stream's hops must reach one instance in
 * order, one call at a time.
 */
package com.melderia.voice

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OnnxValue
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.InputStream
import java.nio.FloatBuffer
import java.util.zip.GZIPInputStream
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * DeepFilterNet3 backend on ONNX Runtime: the encoder, the ERB decoder and
 * the DF decoder run as three separate sessions. Works on 480-sample hops
 * at 48 kHz with a 960-point STFT and 32 ERB bands; deep filtering covers
 * the lowest 96 bins.
 */
class OnnxDeepFilterBackend private constructor(
    private val env: OrtEnvironment,
    private val sessionOptions: OrtSession.SessionOptions,
    private val encSession: OrtSession,
    private val erbDecSession: OrtSession,
    private val dfDecSession: OrtSession,
    private val dfOrder: Int,
    private val convLookahead: Int,
    private val dfLookahead: Int,
    attenuationLimitDb: Float,
    postFilterBeta: Float,
) : DeepFilterBackend {

    companion object {
        private const val FFT_SIZE = 960
        private const val HOP = 480
        private const val NB_ERB = 32
        private const val NB_DF = 96
        private const val MIN_NB_ERB_FREQS = 2
        private const val NORM_TAU = 1.0
        private const val SAMPLE_RATE = 48000

        // DFN3 LSNR stage thresholds.
        private const val MIN_DB_THRESH = -10f
        private const val MAX_DB_ERB_THRESH = 30f
        private const val MAX_DB_DF_THRESH = 20f

        /**
         * ERB band widths in FFT bins; every band is at least minNbFreqs wide
         * and the widths sum to fftSize / 2 + 1.
         */
        fun computeErbBands(sr: Int, fftSize: Int, nbBands: Int, minNbFreqs: Int): IntArray {
            // Maps Hz onto a log-like ERB scale; erb2freq below is its exact inverse, so equal
            // steps in ERB give band edges that widen with frequency.
            fun freq2erb(freq: Float) = (9.265 * ln(1.0 + freq / (24.7 * 9.265))).toFloat()
            fun erb2freq(erb: Float) = (24.7 * 9.265 * (exp(erb / 9.265) - 1.0)).toFloat()
            val nyquist = sr / 2f
            val freqWidth = sr.toFloat() / fftSize
            val erbLow = freq2erb(0f)
            val erbHigh = freq2erb(nyquist)
            // Splits the ERB range from 0 Hz to Nyquist into nbBands equal steps; each step's
            // upper edge is then converted back to Hz and to a bin index.
            val bandWidth = (erbHigh - erbLow) / nbBands.toFloat()
            val nArr = IntArray(nbBands)
            var prev = 0
            var freqOver = 0
            for (i in 1..nbBands) {
                val fb = (erb2freq(erbLow + i * bandWidth) / freqWidth).roundToInt()
                // Bins owed to an earlier too-narrow band are taken from this one. Example: if a
                // band spans only 1 bin with nothing owed, it is widened to 2 and freqOver becomes
                // 1, so the next band gives up one bin.
                var nbFreqs = fb - prev - freqOver
                if (nbFreqs < minNbFreqs) {
                    freqOver = minNbFreqs - nbFreqs
                    nbFreqs = minNbFreqs
                } else {
                    freqOver = 0
                }
                nArr[i - 1] = nbFreqs
                prev = fb
            }
            // The band edges only reach bin fftSize / 2, so one more bin is added to the top band
            // to cover Nyquist.
            nArr[nbBands - 1]++ // Nyquist bin
            var total = nArr.sum()
            val target = fftSize / 2 + 1
            // Forces the widths to sum to exactly target (481 for a 960-point FFT) by trimming or
            // padding only the top band. Example: a sum of 482 leaves the top band one bin
            // smaller.
            while (total > target) { nArr[nbBands - 1]--; total-- }
            while (total < target) { nArr[nbBands - 1]++; total++ }
            return nArr
        }

        /**
         * Loads a DFN3 ONNX bundle from a tar.gz stream with a plain tar
         * reader. Returns null when the bundle lacks one of the three models
         * or its config does not match the bundled runtime.
         */
        fun fromTarGz(
            stream: InputStream,
            attenuationLimitDb: Float = 50f,
            postFilterBeta: Float = 0f,
        ): OnnxDeepFilterBackend? {
            // Keyed by base name only, so a later file with the same base name in another
            // directory replaces the earlier one.
            val entries = HashMap<String, ByteArray>()
            GZIPInputStream(stream).use { gz ->
                val header = ByteArray(512)
                // Loops because a single GZIP read may return fewer bytes than asked; returns
                // false on end of stream.
                fun readFully(buf: ByteArray, len: Int): Boolean {
                    var off = 0
                    while (off < len) {
                        val r = gz.read(buf, off, len - off)
                        if (r < 0) return false
                        off += r
                    }
                    return true
                }
                while (true) {
                    // Stops at end of stream or at an all-zero 512-byte block, which ends a tar
                    // archive.
                    if (!readFully(header, 512) || header.all { it == 0.toByte() }) break
                    val name = header.decodeToString(0, 100).substringBefore('\u0000')
                    // The size field is octal text in bytes 124 to 135. Example: "00000001750"
                    // gives 1000 bytes.
                    val size = header.decodeToString(124, 136).substringBefore('\u0000').trim()
                        .ifEmpty { "0" }.toLong(8)
                    val type = header[156].toInt().toChar()
                    val payload = ByteArray(size.toInt())
                    readFully(payload, payload.size)
                    // Payloads are padded to 512-byte blocks, and the padding must be consumed to
                    // reach the next header. Example: size 1000 gives (512 - 488) % 512 = 24 bytes
                    // of padding.
                    val pad = ((512 - size % 512) % 512).toInt()
                    if (pad > 0) readFully(ByteArray(pad), pad)
                    val baseName = name.substringAfterLast('/')
                    // Only type '0' or NUL, regular files, are kept; the payload is still read
                    // first so the stream stays aligned.
                    if (type != '0' && type != '\u0000') continue      // dirs, links
                    if (baseName.startsWith("._")) continue            // Apple resource forks
                    if (size <= 0) continue
                    entries[baseName] = payload
                }
            }
            val encBytes = entries["enc.onnx"] ?: return null
            val erbDecBytes = entries["erb_dec.onnx"] ?: return null
            val dfDecBytes = entries["df_dec.onnx"] ?: return null
            val configText = entries["config.ini"]?.decodeToString()
            // A missing config.ini gives null text; the bundle is then rejected only if
            // DfnModelConfig.parse returns null for it.
            val config = DfnModelConfig.parse(configText) ?: return null
            if (!config.matchesBundledRuntime()) return null
            val ortEnv = OrtEnvironment.getEnvironment()
            // One intra-op and one inter-op thread keep each hop's inference on the calling
            // thread's budget, with full graph optimization.
            val opts = OrtSession.SessionOptions().apply {
                setIntraOpNumThreads(1)
                setInterOpNumThreads(1)
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            }
            // Tracks sessions opened so far, so that a failure while opening a later one can close
            // the earlier ones before the exception is rethrown.
            val created = ArrayList<OrtSession>()
            try {
                return OnnxDeepFilterBackend(
                    env = ortEnv,
                    sessionOptions = opts,
                    encSession = ortEnv.createSession(encBytes, opts).also { created += it },
                    erbDecSession = ortEnv.createSession(erbDecBytes, opts).also { created += it },
                    dfDecSession = ortEnv.createSession(dfDecBytes, opts).also { created += it },
                    dfOrder = config.dfOrder,
                    convLookahead = config.convLookahead,
                    dfLookahead = config.dfLookahead,
                    attenuationLimitDb = attenuationLimitDb,
                    postFilterBeta = postFilterBeta,
                )
            } catch (e: Throwable) {
                created.forEach { runCatching { it.close() } }
                runCatching { opts.close() }
                throw e
            }
        }
    }

    override val name = "deepfilternet3-onnx"
    /**
     * The rings and the noisy-frame index must cover the larger of the two model lookaheads.
     */
    private val lookahead = maxOf(convLookahead, dfLookahead)

    override fun setAttenuationLimitDb(db: Float) {
        // The sign of db is ignored. Examples: -20 or 20 gives 10^(-1) = 0.1, 150 gives null (no
        // blending), and 0.005 gives 1, which makes processHop480 return early.
        val abs = abs(db)
        // >= 100 dB → no limit, < 0.01 dB → full pass-through (1.0)
        attenLimLinear = when {
            abs >= 100f -> null
            abs < 0.01f -> 1f
            else -> 10f.pow(-abs / 20f)
        }
    }
    /**
     * Negative values clamp to 0, which turns the post-filter off because it runs only when beta
     * is above 0.
     */
    override fun setPostFilterBeta(beta: Float) { postFilterBeta = beta.coerceAtLeast(0f) }
    /**
     * Declared after the setters but before the init block; since Kotlin runs initializers in
     * textual order, init overwrites these defaults with the constructor values.
     */
    private var attenLimLinear: Float? = null
    private var postFilterBeta = 0f

    // --- DSP constants ---
    private val fft = RealFft960()
    private val erbBands = computeErbBands(SAMPLE_RATE, FFT_SIZE, NB_ERB, MIN_NB_ERB_FREQS)
    /**
     * Inner term s² rises from 0 to 1 and back over 960 samples, and s² at n plus s² at n + 480
     * equals 1. Hence window[n]² + window[n + 480]² = 1, so windowing in both analysis and
     * synthesis overlap-adds back to the input.
     */
    private val window = FloatArray(FFT_SIZE) {
        val s = sin(Math.PI / 2.0 * (it + 0.5) / HOP)
        sin(Math.PI / 2.0 * s * s).toFloat() // analysis==synthesis window
    }
    /**
     * Scales forward spectra by 1 / 960.
     */
    private val wnorm = 1f / FFT_SIZE
    /**
     * Smoothing factor per hop: exp(-480 / 48000) = exp(-0.01), about 0.990, so each new frame
     * contributes about 1 %.
     */
    private val normAlpha = exp(-HOP / (SAMPLE_RATE * NORM_TAU)).toFloat()

    /**
     * xLen covers both the dfOrder taps used by deep filtering and the lookahead delay used for
     * the noisy reference frame.
     */
    private val xLen = maxOf(dfOrder, lookahead)
    private val yLen = dfOrder + convLookahead

    // --- analysis/synthesis streaming state ---
    private val analysisMem = FloatArray(HOP)
    private val synthesisMem = FloatArray(HOP)
    private val timeBuf = FloatArray(FFT_SIZE)
    private val specRe = FloatArray(FFT_SIZE / 2 + 1)
    private val specIm = FloatArray(FFT_SIZE / 2 + 1)
    /**
     * Starting means for the ERB features, spread linearly from -60 dB in band 0 to -90 dB in band
     * 31.
     */
    private val meanNormState = FloatArray(NB_ERB) { -60f + it * ((-90f - -60f) / (NB_ERB - 1)) }
    /**
     * Starting magnitudes for the complex features, spread linearly from 0.001 at bin 0 to 0.0001
     * at bin 95.
     */
    private val unitNormState = FloatArray(NB_DF) { 0.001f + it * ((0.0001f - 0.001f) / (NB_DF - 1)) }

    // Frames of feature history fed to the encoder on every hop.
    private val contextFrames = 16
    /**
     * 16 × 32 floats, frame-major, oldest frame first; the newest frame is always the last 32
     * values.
     */
    private val featErbWindow = FloatArray(contextFrames * NB_ERB)
    /**
     * Real parts fill the first 16 × 96 = 1536 floats and imaginary parts the next 1536, matching
     * the [1, 2, 16, 96] tensor shape.
     */
    private val featSpecWindow = FloatArray(2 * contextFrames * NB_DF) // channel-major [2,T,F]

    // Spectrum rings (frame-major), xLen/yLen slots, newest last.
    private val rollingSpecXRe = Array(xLen) { FloatArray(FFT_SIZE / 2 + 1) }
    private val rollingSpecXIm = Array(xLen) { FloatArray(FFT_SIZE / 2 + 1) }
    private val rollingSpecYRe = Array(yLen) { FloatArray(FFT_SIZE / 2 + 1) }
    private val rollingSpecYIm = Array(yLen) { FloatArray(FFT_SIZE / 2 + 1) }

    // per-hop scratch (no allocation on the audio path)
    private val hopInFloat = FloatArray(HOP)
    private val hopOutFloat = FloatArray(HOP)
    private val erbFeatCur = FloatArray(NB_ERB)
    private val cplxFeatRe = FloatArray(NB_DF)
    private val cplxFeatIm = FloatArray(NB_DF)
    private val enhSpecRe = FloatArray(FFT_SIZE / 2 + 1)
    private val enhSpecIm = FloatArray(FFT_SIZE / 2 + 1)

    // Consecutive silent or unprocessed hops; above 5 the output is zeroed.
    private var skipCounter = 0
    private val minDbThresh = MIN_DB_THRESH
    private val maxDbErbThresh = MAX_DB_ERB_THRESH
    private val maxDbDfThresh = MAX_DB_DF_THRESH

    init {
        setAttenuationLimitDb(attenuationLimitDb)
        setPostFilterBeta(postFilterBeta)
    }

    /**
     * Reads 480 samples from pcm starting at offset, writes the enhanced samples back to the same
     * range and returns the LSNR estimate in dB; pcm must hold at least offset + 480 samples.
     */
    override fun processHop480(pcm: ShortArray, offset: Int): Float {
        // 1) int16 → float32 /32768
        var energy = 0f
        for (i in 0 until HOP) {
            val v = pcm[offset + i] / 32768f
            hopInFloat[i] = v
            energy += v * v
        }
        // mean square below 1e-7 counts as silence
        if (energy / HOP < 1e-7f) skipCounter++ else skipCounter = 0
        // From the sixth consecutive silent hop on, the hop is zeroed before analysis, so the
        // spectrum rings, feature windows and normalization states do not advance.
        if (skipCounter > 5) {
            // more than 5 silent hops: output zeros, report lsnr -15
            for (i in 0 until HOP) pcm[offset + i] = 0
            return -15f
        }

        // 2) advance both rings (history shifts left) and append the frame
        rotateSpecHistory(rollingSpecXRe, rollingSpecXIm)
        rotateSpecHistory(rollingSpecYRe, rollingSpecYIm)
        frameAnalysis(hopInFloat, specRe, specIm)
        System.arraycopy(specRe, 0, rollingSpecXRe[xLen - 1], 0, specRe.size)
        System.arraycopy(specIm, 0, rollingSpecXIm[xLen - 1], 0, specIm.size)
        System.arraycopy(specRe, 0, rollingSpecYRe[yLen - 1], 0, specRe.size)
        System.arraycopy(specIm, 0, rollingSpecYIm[yLen - 1], 0, specIm.size)

        // 3) attenuation limit of 0 dB: the hop passes through unchanged
        if (attenLimLinear == 1f) {
            return 35f
        }

        // 4) features for the new frame
        computeFeatErb(specRe, specIm, erbFeatCur)
        computeFeatCplx(specRe, specIm, cplxFeatRe, cplxFeatIm)

        // 5) append features to the model windows (shift-left FIFO)
        System.arraycopy(featErbWindow, NB_ERB, featErbWindow, 0, (contextFrames - 1) * NB_ERB)
        System.arraycopy(erbFeatCur, 0, featErbWindow, (contextFrames - 1) * NB_ERB, NB_ERB)
        val chStride = contextFrames * NB_DF
        // The real and imaginary channels are each shifted separately within their own 1536-float
        // region, so the two channels never mix.
        System.arraycopy(featSpecWindow, NB_DF, featSpecWindow, 0, (contextFrames - 1) * NB_DF)
        System.arraycopy(cplxFeatRe, 0, featSpecWindow, (contextFrames - 1) * NB_DF, NB_DF)
        System.arraycopy(
            featSpecWindow, chStride + NB_DF,
            featSpecWindow, chStride, (contextFrames - 1) * NB_DF
        )
        System.arraycopy(
            cplxFeatIm, 0,
            featSpecWindow, chStride + (contextFrames - 1) * NB_DF, NB_DF
        )

        // 6) ONNX stages
        var lsnr = 0f
        // Both tensors hold the full 16-frame history; every model output below is read only at
        // its last frame index, contextFrames - 1.
        OnnxTensor.createTensor(env, FloatBuffer.wrap(featErbWindow),
            longArrayOf(1, 1, contextFrames.toLong(), NB_ERB.toLong())).use { featErb ->
            OnnxTensor.createTensor(env, FloatBuffer.wrap(featSpecWindow),
                longArrayOf(1, 2, contextFrames.toLong(), NB_DF.toLong())).use { featSpec ->
                encSession.run(mapOf("feat_erb" to featErb, "feat_spec" to featSpec)).use { enc ->
                    // LSNR of the newest frame
                    val lsnrArr = (enc["lsnr"].get() as OnnxValue).value
                    @Suppress("UNCHECKED_CAST")
                    lsnr = (lsnrArr as Array<Array<FloatArray>>)[0][contextFrames - 1][0]

                    // LSNR stage selection: zero the frame, leave it, apply
                    // ERB gains only, or apply ERB gains and deep filtering.
                    val applyGains: Boolean
                    val zeroOutput: Boolean
                    val applyDf: Boolean
                    // Thresholds are checked in this order. Example: lsnr -12 zeroes the frame, 35
                    // leaves it, 25 applies ERB gains only, and 5 applies gains and deep
                    // filtering.
                    when {
                        lsnr < minDbThresh -> { applyGains = false; zeroOutput = true; applyDf = false }
                        lsnr > maxDbErbThresh -> { applyGains = false; zeroOutput = false; applyDf = false }
                        lsnr > maxDbDfThresh -> { applyGains = true; zeroOutput = false; applyDf = false }
                        else -> { applyGains = true; zeroOutput = false; applyDf = true }
                    }

                    // The gains land on ring row dfOrder - 1, not the newest row, and that row is
                    // what the enhanced spectrum starts from.
                    val ringIdx = dfOrder - 1 // frame in the Y ring that receives the gains
                    val yRe = rollingSpecYRe[ringIdx]
                    val yIm = rollingSpecYIm[ringIdx]
                    if (applyGains) {
                        // The encoder outputs stay owned by enc and are used before enc closes at
                        // the end of its use block.
                        val emb = enc["emb"].get() as OnnxTensor
                        val e3 = enc["e3"].get() as OnnxTensor
                        val e2 = enc["e2"].get() as OnnxTensor
                        val e1 = enc["e1"].get() as OnnxTensor
                        val e0 = enc["e0"].get() as OnnxTensor
                        erbDecSession.run(mapOf(
                            "emb" to emb, "e3" to e3, "e2" to e2,
                            "e1" to e1, "e0" to e0
                        )).use { erbOut ->
                            @Suppress("UNCHECKED_CAST")
                            val mask = (erbOut["m"].get() as OnnxValue)
                                .value as Array<Array<Array<FloatArray>>>
                            // Mask output is [1][1][frames][32]; the last frame's 32 band gains
                            // are spread over the bins of each band.
                            applyInterpBandGain(yRe, yIm, mask[0][0][contextFrames - 1])
                        }
                        skipCounter = 0
                    } else if (zeroOutput) {
                        yRe.fill(0f)
                        yIm.fill(0f)
                        skipCounter = 0
                    } else {
                        // frame left untouched: counts toward the silence limit
                        skipCounter++
                    }

                    // The enhanced spectrum starts from the gained frame; deep
                    // filtering replaces the lowest NB_DF bins.
                    System.arraycopy(yRe, 0, enhSpecRe, 0, enhSpecRe.size)
                    System.arraycopy(yIm, 0, enhSpecIm, 0, enhSpecIm.size)
                    if (applyDf) {
                        val emb = enc["emb"].get() as OnnxTensor
                        val c0 = enc["c0"].get() as OnnxTensor
                        dfDecSession.run(mapOf("emb" to emb, "c0" to c0)).use { dfOut ->
                            @Suppress("UNCHECKED_CAST")
                            val coefs = (dfOut["coefs"].get() as OnnxValue)
                                .value as Array<Array<Array<FloatArray>>>
                            // Each bin's row interleaves real and imaginary tap coefficients: tap
                            // t is at 2t and 2t + 1.
                            val coef = coefs[0][contextFrames - 1] // [NB_DF][order*2]
                            // complex multiply-accumulate over time
                            for (f in 0 until NB_DF) {
                                var accRe = 0f
                                var accIm = 0f
                                val coefF = coef[f]
                                // Filters the X ring rows 0 through dfOrder - 1 with tap t on row
                                // t, and the sum replaces that bin of the gained spectrum
                                // entirely.
                                for (t in 0 until dfOrder) {
                                    val xRe = rollingSpecXRe[t][f]
                                    val xIm = rollingSpecXIm[t][f]
                                    val cRe = coefF[2 * t]
                                    val cIm = coefF[2 * t + 1]
                                    accRe += xRe * cRe - xIm * cIm
                                    accIm += xRe * cIm + xIm * cRe
                                }
                                enhSpecRe[f] = accRe
                                enhSpecIm[f] = accIm
                            }
                        }
                    }

                    // 7) optional post-filter, comparing the enhanced spectrum
                    //    against the delayed noisy frame at xLen-lookahead-1.
                    val noisyIdx = (xLen - lookahead - 1).coerceAtLeast(0)
                    val noisyRe = rollingSpecXRe[noisyIdx]
                    val noisyIm = rollingSpecXIm[noisyIdx]
                    if (applyGains && postFilterBeta > 0f) {
                        applyPostFilter(noisyRe, noisyIm, enhSpecRe, enhSpecIm, postFilterBeta)
                    }
                    // 8) attenuation limit: blend per bin toward the delayed
                    //    input: out = (1-lim)*enh + lim*noisy.
                    val lim = attenLimLinear
                    // lim is never 1 here because that case returned earlier. Example: lim 0.1
                    // gives out = 0.9 × enhanced + 0.1 × noisy.
                    if (lim != null && lim > 0f) {
                        val w = 1f - lim
                        for (i in enhSpecRe.indices) {
                            enhSpecRe[i] = enhSpecRe[i] * w + noisyRe[i] * lim
                            enhSpecIm[i] = enhSpecIm[i] * w + noisyIm[i] * lim
                        }
                    }
                }
            }
        }

        // 9) synthesis + float32 → int16
        frameSynthesis(enhSpecRe, enhSpecIm, hopOutFloat)
        for (i in 0 until HOP) {
            // Clipped to [-1, 1] before scaling. Example: 0.5 × 32767 = 16383.5 rounds to 16384.
            val clipped = hopOutFloat[i].coerceIn(-1f, 1f)
            pcm[offset + i] = (clipped * 32767f).roundToInt().coerceIn(-32768, 32767).toShort()
        }
        // Stays 0 only if the encoder block exits without assigning it; otherwise it is the newest
        // frame's LSNR.
        return lsnr
    }

    /**
     * Rotates the row references rather than copying data, so no arrays are allocated per hop; the
     * row that was oldest becomes the newest slot.
     */
    private fun rotateSpecHistory(re: Array<FloatArray>, im: Array<FloatArray>) {
        // Rows move left; the oldest row is reused as the newest slot.
        val firstRe = re[0]
        val firstIm = im[0]
        for (i in 0 until re.size - 1) {
            re[i] = re[i + 1]
            im[i] = im[i + 1]
        }
        re[re.size - 1] = firstRe
        im[im.size - 1] = firstIm
    }

    /** Frame analysis: analysisMem||hop, ×window, fft, ×wnorm. */
    private fun frameAnalysis(input: FloatArray, outRe: FloatArray, outIm: FloatArray) {
        // The FFT frame is the previous hop under the window's first half followed by the current
        // hop under its second half.
        val prev = FFT_SIZE - HOP
        for (i in 0 until prev) timeBuf[i] = analysisMem[i] * window[i]
        for (i in 0 until HOP) timeBuf[prev + i] = input[i] * window[prev + i]
        // Saves this hop for the next call; HOP equals FFT_SIZE - HOP, so analysisMem is replaced
        // exactly.
        System.arraycopy(input, 0, analysisMem, 0, HOP)
        fft.forward(timeBuf, outRe, outIm)
        for (i in outRe.indices) {
            outRe[i] *= wnorm
            outIm[i] *= wnorm
        }
    }

    /** Frame synthesis: ifft, ×window, overlap-add into synthesisMem. */
    private fun frameSynthesis(inRe: FloatArray, inIm: FloatArray, output: FloatArray) {
        fft.inverse(inRe, inIm, timeBuf)
        for (i in timeBuf.indices) timeBuf[i] *= window[i]
        // Each output hop is the first half of this frame plus the saved second half of the
        // previous frame.
        for (i in 0 until HOP) output[i] = timeBuf[i] + synthesisMem[i]
        // keep the second half for the next overlap-add
        System.arraycopy(timeBuf, HOP, synthesisMem, 0, FFT_SIZE - HOP)
    }

    /** ERB band energies in dB, exp-moving-avg mean norm, /40. */
    private fun computeFeatErb(re: FloatArray, im: FloatArray, out: FloatArray) {
        var bcsum = 0
        for (b in erbBands.indices) {
            val bandSize = erbBands[b]
            // Each band's value is the mean power of its bins, so wide bands are not louder merely
            // for having more bins.
            val norm = 1f / bandSize.toFloat()
            var sum = 0f
            for (j in 0 until bandSize) {
                val r = re[bcsum + j]
                val m = im[bcsum + j]
                sum += (r * r + m * m) * norm
            }
            bcsum += bandSize
            // The 1e-10 floor keeps an all-zero band at -100 dB instead of negative infinity.
            val db = 10f * log10(sum + 1e-10f)
            val mean = db * (1f - normAlpha) + meanNormState[b] * normAlpha
            meanNormState[b] = mean
            // Example: db -40 against a stored mean of -60 gives a new mean of about -59.8 and a
            // feature of about (−40 + 59.8) / 40 = 0.495.
            out[b] = (db - mean) / 40f
        }
    }

    /** Lowest NB_DF bins, unit-normalized by an exp-moving-avg of the magnitude. */
    private fun computeFeatCplx(re: FloatArray, im: FloatArray, outRe: FloatArray, outIm: FloatArray) {
        for (f in 0 until NB_DF) {
            val r = re[f]
            val m = im[f]
            val mg = sqrt(r * r + m * m)
            val unit = mg * (1f - normAlpha) + unitNormState[f] * normAlpha
            unitNormState[f] = unit
            // Divides by the square root of the smoothed magnitude; the 1e-12 floor avoids
            // dividing by zero.
            val scale = 1f / sqrt(max(unit, 1e-12f))
            outRe[f] = r * scale
            outIm[f] = m * scale
        }
    }

    /** Mask applied per ERB band over its bin range. */
    private fun applyInterpBandGain(re: FloatArray, im: FloatArray, gains: FloatArray) {
        var bcsum = 0
        for (b in erbBands.indices) {
            val bandSize = erbBands[b]
            val g = gains[b]
            for (j in 0 until bandSize) {
                // The same gain multiplies real and imaginary parts, so phase is kept and only
                // magnitude changes.
                re[bcsum + j] *= g
                im[bcsum + j] *= g
            }
            bcsum += bandSize
        }
    }

    /**
     * Post-filter: scales each bin by a sin-shaped gain derived from the
     * ratio of enhanced to noisy magnitude, weighted by beta.
     */
    private fun applyPostFilter(
        noisyRe: FloatArray, noisyIm: FloatArray,
        enhRe: FloatArray, enhIm: FloatArray, beta: Float,
    ) {
        val pi = Math.PI.toFloat()
        val beta1 = beta + 1f
        val eps = 1e-12f
        for (i in enhRe.indices) {
            val ny = sqrt(noisyRe[i] * noisyRe[i] + noisyIm[i] * noisyIm[i])
            val wn = sqrt(enhRe[i] * enhRe[i] + enhIm[i] * enhIm[i])
            // g is the enhanced-to-noisy magnitude ratio, kept within [1e-12, 1].
            val g = (wn / (ny + eps)).coerceIn(eps, 1f)
            val division = g / max(g * sin(g * (pi / 2f)), eps)
            // Example with g 0.5 and beta 0.02: division is 1 / sin(π/4), about 1.414, pf is 1.02
            // × 0.5 / 1.04, about 0.490, and the bin is scaled by about 0.98.
            val pf = beta1 * g / (1f + beta * division * division)
            val scale = pf / g
            enhRe[i] *= scale
            enhIm[i] *= scale
        }
    }

    override fun close() {
        // Each close is wrapped in runCatching, so one failure does not keep the remaining
        // sessions or options from closing.
        runCatching { encSession.close() }
        runCatching { erbDecSession.close() }
        runCatching { dfDecSession.close() }
        runCatching { sessionOptions.close() }
    }
}
