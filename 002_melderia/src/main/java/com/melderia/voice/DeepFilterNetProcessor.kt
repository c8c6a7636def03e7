/*
 * Denoises 20 ms frames of 48 kHz 16-bit PCM by passing each frame to a DeepFilterBackend as two
 * 480-sample hops. The constructor takes the backend from the given factory, or else from the
 * bundled ONNX model resource; if loading fails, frames pass through unchanged and the reason goes
 * to onFallback. processFrame20ms, the setters and close all share one lock that guards the
 * backend reference. Per-frame timing feeds an over-budget streak; when the streak reaches its
 * limit, the backend is closed and the processor stays in passthrough for good.
 */
package com.melderia.voice

import java.io.InputStream
import kotlin.math.max

class DeepFilterNetProcessor(
    backendFactory: (() -> DeepFilterBackend?)? = null,
    attenuationLimitDb: Float = DEFAULT_ATTENUATION_LIMIT_DB,
    postFilterBeta: Float = DEFAULT_POST_FILTER_BETA,
    private val maxFrameBudgetMs: Double = DEFAULT_MAX_FRAME_BUDGET_MS,
    private val maxOverBudgetStreak: Int = DEFAULT_MAX_OVER_BUDGET_STREAK,
    private val nanoClock: () -> Long = { System.nanoTime() },
    private val onFallback: ((String) -> Unit)? = null,
) : AutoCloseable {

    companion object {
        const val SAMPLE_RATE = 48_000
        const val FFT_SIZE = 960
        const val HOP_SAMPLES = 480
        const val FRAME_SAMPLES_20MS = 960
        const val FREQ_SIZE = 481
        const val NB_ERB = 32
        const val MIN_NB_ERB_FREQS = 2
        const val NB_DF = 96
        const val DF_ORDER = 5
        const val CONV_LOOKAHEAD = 0
        const val DEFAULT_ATTENUATION_LIMIT_DB = 50f
        const val DEFAULT_POST_FILTER_BETA = 0f
        const val FEATURE_CONTEXT_FRAMES = 16

        const val DEFAULT_MAX_FRAME_BUDGET_MS = 18.0
        const val DEFAULT_MAX_OVER_BUDGET_STREAK = 5

        const val MODEL_RESOURCE_NAME = "deepfilternet3_onnx.tar.gz"

        fun createDefaultOnnxBackend(
            attenuationLimitDb: Float = DEFAULT_ATTENUATION_LIMIT_DB,
            postFilterBeta: Float = DEFAULT_POST_FILTER_BETA,
            modelStreamProvider: () -> InputStream? = {
                DeepFilterNetProcessor::class.java.classLoader
                    ?.getResourceAsStream(MODEL_RESOURCE_NAME)
            },
        ): DeepFilterBackend? {
            // A missing resource gives null rather than an exception, so the constructor reports
            // the model as unavailable; use closes the stream whether fromTarGz returns or throws.
            val stream = modelStreamProvider() ?: return null
            return stream.use {
                OnnxDeepFilterBackend.fromTarGz(
                    stream = it,
                    attenuationLimitDb = attenuationLimitDb,
                    postFilterBeta = postFilterBeta,
                )
            }
        }
    }

    private var backend: DeepFilterBackend? = null
    private val lock = Any()
    @Volatile var isAvailable: Boolean = false
        private set
    @Volatile var isDegraded: Boolean = false
        private set
    @Volatile var failureReason: String? = null
        private set

    @Volatile var lastFrameTimeMs: Double = 0.0
        private set
    private var overBudgetStreak: Int = 0
    private var closed = false

    @Volatile var emaFrameTimeMs: Double = 0.0
        private set

    @Volatile var lastLocalSnrDb: Float = 0f
        private set

    @Volatile var framesProcessed: Long = 0L
        private set

    init {
        synchronized(lock) {
            try {
                // A non-null factory always wins, even when it returns null; in that case the
                // default ONNX backend is not tried.
                val candidate = if (backendFactory != null) backendFactory() else createDefaultOnnxBackend(
                    attenuationLimitDb = attenuationLimitDb,
                    postFilterBeta = postFilterBeta,
                )
                if (candidate != null) {
                    candidate.setAttenuationLimitDb(attenuationLimitDb)
                    candidate.setPostFilterBeta(postFilterBeta)
                    backend = candidate
                    isAvailable = true
                } else {
                    isAvailable = false
                    failureReason = "DeepFilterNet3 model or runtime unavailable"
                }
            } catch (t: Throwable) {
                backend = null
                isAvailable = false
                failureReason = "DeepFilterNet3 load failed: ${t.message ?: t.javaClass.simpleName}"
            }
        }
        // Called only on failure and after the lock is released; a successful load reports
        // nothing.
        if (!isAvailable) failureReason?.let { onFallback?.invoke(it) }
    }

    val backendName: String
        get() = synchronized(lock) { backend?.name ?: "unavailable" }

    fun setAttenuationLimitDb(db: Float) {
        synchronized(lock) { backend?.setAttenuationLimitDb(db) }
    }

    fun setPostFilterBeta(beta: Float) {
        synchronized(lock) { backend?.setPostFilterBeta(beta) }
    }

    // A frame shorter than 960 samples per channel comes back as-is; only the first 960 samples
    // per channel are processed.
    fun processFrame20ms(frame: ShortArray, channels: Int = 1): ShortArray {
        if (!isAvailable) return frame
        // Channel counts outside 1..2 are clamped, so 0 is treated as mono and 6 as stereo.
        val ch = channels.coerceIn(1, 2)
        val expected = FRAME_SAMPLES_20MS * ch
        if (frame.size < expected) return frame

        var tripped: String? = null
        val result = synchronized(lock) {
            val active = backend
            // Checked again under the lock because close or a trip on another thread may have run
            // since the unlocked check; this return leaves the whole function, not just the
            // lambda.
            if (closed || active == null || !isAvailable) return frame

            val t0 = nanoClock()
            try {
                val out: ShortArray = if (ch == 1) {
                    // The backend writes into the array it gets, so working on a copy keeps the
                    // caller's frame intact, and the catch branch can return it unprocessed.
                    val copy = frame.copyOf(frame.size)
                    val snr0 = active.processHop480(copy, 0)
                    val snr1 = active.processHop480(copy, HOP_SAMPLES)
                    lastLocalSnrDb = (snr0 + snr1) * 0.5f
                    copy
                } else {
                    // Downmix interleaved stereo to mono, process, then duplicate back to both channels.
                    val mono = ShortArray(FRAME_SAMPLES_20MS)
                    for (i in 0 until FRAME_SAMPLES_20MS) {
                        val l = frame[2 * i].toInt()
                        val r = frame[2 * i + 1].toInt()
                        // Summing in Int avoids Short overflow: 32767 and 32767 give 65534, and
                        // shifting right by one gives 32767.
                        mono[i] = ((l + r) shr 1).toShort()
                    }
                    val snr0 = active.processHop480(mono, 0)
                    val snr1 = active.processHop480(mono, HOP_SAMPLES)
                    lastLocalSnrDb = (snr0 + snr1) * 0.5f
                    val stereo = ShortArray(frame.size)
                    for (i in 0 until FRAME_SAMPLES_20MS) {
                        stereo[2 * i] = mono[i]
                        stereo[2 * i + 1] = mono[i]
                    }
                    stereo
                }
                // A clock going backwards is clamped to zero; dividing nanoseconds by 1e6 gives
                // milliseconds.
                val elapsedMs = (nanoClock() - t0).coerceAtLeast(0L) / 1_000_000.0
                lastFrameTimeMs = elapsedMs
                // The first frame seeds the average; after that the weight is 0.15, so a prior 10
                // ms and a new 20 ms give 11.5 ms.
                emaFrameTimeMs = if (framesProcessed == 0L) elapsedMs else emaFrameTimeMs * 0.85 + elapsedMs * 0.15
                framesProcessed++

                if (elapsedMs > maxFrameBudgetMs) overBudgetStreak++
                else overBudgetStreak = max(0, overBudgetStreak - 1)

                // The frame that trips is still returned processed; later calls pass frames
                // through, because nothing sets isAvailable back to true.
                if (overBudgetStreak >= maxOverBudgetStreak) {
                    isDegraded = true
                    isAvailable = false
                    tripped = "device too slow for real-time 48 kHz (" +
                        "%.1f".format(elapsedMs) + " ms/frame)"
                    failureReason = tripped
                    runCatching { active.close() }
                    backend = null
                }
                out
            } catch (t: Throwable) {
                isDegraded = true
                isAvailable = false
                tripped = "DeepFilterNet3 runtime error: ${t.message ?: t.javaClass.simpleName}"
                failureReason = tripped
                runCatching { active.close() }
                backend = null
                frame
            }
        }
        // Runs outside the lock, once for the call that tripped.
        tripped?.let { onFallback?.invoke(it) }
        return result
    }

    // Repeated calls do nothing; errors from the backend's close are swallowed, and later frames
    // pass through unchanged.
    override fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            isAvailable = false
            val active = backend
            backend = null
            runCatching { active?.close() }
        }
    }

}
