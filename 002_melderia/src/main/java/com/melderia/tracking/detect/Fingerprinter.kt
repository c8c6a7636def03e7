package com.melderia.tracking.detect

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Compact audio fingerprint for segment identification, à la Chromaprint:
 * the spectrum of each frame is mapped to 12 pitch classes, the chroma
 * rows are smoothed and normalized, and 16 Haar-like filters over the
 * chroma image classify each point into a 32-bit code (two bits per
 * filter).
 */
class Fingerprinter {

    /**
     * Feeds the next chunk of 16-bit mono PCM samples. The first
     * `count` entries are used; partial frames are buffered between
     * calls.
     */
    fun consume(pcm: ShortArray, count: Int = pcm.size) {
        var offset = 0
        while (offset < count) {
            // Copy no more than the frame has room for and the input still holds.
            val n = minOf(FRAME_SIZE - filled, count - offset)
            for (i in 0 until n) frame[filled + i] = pcm[offset + i].toDouble()
            filled += n
            offset += n
            if (filled == FRAME_SIZE) {
                processFrame()
                // Keep the overlapping tail of the frame for the next one.
                System.arraycopy(frame, HOP, frame, 0, OVERLAP)
                filled = OVERLAP
            }
        }
    }

    /** One code per fingerprint point; empty if there are fewer rows than the widest filter. */
    fun finish(): IntArray {
        // The 16-row window must fit, so r rows give r - 15 codes. Rows are not cleared, so a
        // later call covers all input so far.
        if (rows.size < MAX_WIDTH) return IntArray(0)
        val image = IntegralImage(rows)
        return IntArray(rows.size - MAX_WIDTH + 1) { offset ->
            CLASSIFIERS.fold(0) { code, classifier -> code shl 2 or GRAY[classifier.classify(image, offset)] }
        }
    }

    private fun processFrame() {
        for (i in 0 until FRAME_SIZE) windowed[i] = frame[i] * WINDOW[i]
        fft.powerSpectrum(windowed, power)
        val chroma = DoubleArray(BANDS)
        for (i in MIN_INDEX until MAX_INDEX) chroma[NOTES[i]] += power[i]
        recent.addLast(chroma)
        if (recent.size > FILTER.size) recent.removeFirst()
        // The first four frames only fill the smoothing window and add no row.
        if (recent.size < FILTER.size) return
        val smoothed = DoubleArray(BANDS)
        recent.forEachIndexed { i, row -> for (b in 0 until BANDS) smoothed[b] += FILTER[i] * row[b] }
        val norm = sqrt(smoothed.sumOf { it * it })
        // Near-silent rows become all zero, which is what SILENCE is built from.
        if (norm < 0.01) smoothed.fill(0.0) else for (b in 0 until BANDS) smoothed[b] /= norm
        rows.add(smoothed)
    }

    /** Double integral sums over 12-band chroma rows. */
    private class IntegralImage(rows: List<DoubleArray>) {
        /**
         * A zero border row and column let area() work without bounds checks.
         */
        private val width = BANDS + 1
        private val sums = DoubleArray(width * (rows.size + 1))

        init {
            for (r in rows.indices) {
                var line = 0.0
                for (c in 0 until BANDS) {
                    line += rows[r][c]
                    // Each cell is the cell above plus the sum of this row up to band c.
                    sums[(r + 1) * width + c + 1] = sums[r * width + c + 1] + line
                }
            }
        }

        /** Sum of `rows[x1 until x2][y1 until y2]`. */
        fun area(x1: Int, y1: Int, x2: Int, y2: Int) =
            sums[x2 * width + y2] - sums[x1 * width + y2] - sums[x2 * width + y1] + sums[x1 * width + y1]
    }

    /** Haar-like filter over a time-frequency window. */
    private class Classifier(
        val type: Int,
        val y: Int,
        val height: Int,
        val width: Int,
        val t0: Double,
        val t1: Double,
        val t2: Double,
    ) {
        fun classify(image: IntegralImage, x: Int): Int {
            val value = when (type) {
                // Type 0 sets the whole window against zero; types 1–5 set one part against
                // another.
                0 -> cmp(image.area(x, y, x + width, y + height), 0.0)
                1 -> {
                    // With an odd height the upper part gets the extra band, so height 3 compares
                    // two bands to one.
                    val h = height / 2
                    cmp(image.area(x, y + h, x + width, y + height), image.area(x, y, x + width, y + h))
                }
                2 -> {
                    // With an odd width the later part gets the extra row.
                    val w = width / 2
                    cmp(image.area(x + w, y, x + width, y + height), image.area(x, y, x + w, y + height))
                }
                3 -> {
                    val w = width / 2; val h = height / 2
                    cmp(
                        image.area(x, y + h, x + w, y + height) + image.area(x + w, y, x + width, y + h),
                        image.area(x, y, x + w, y + h) + image.area(x + w, y + h, x + width, y + height),
                    )
                }
                4 -> {
                    val h = height / 3
                    cmp(
                        image.area(x, y + h, x + width, y + 2 * h),
                        image.area(x, y, x + width, y + h) + image.area(x, y + 2 * h, x + width, y + height),
                    )
                }
                else -> {
                    val w = width / 3
                    cmp(
                        image.area(x + w, y, x + 2 * w, y + height),
                        image.area(x, y, x + w, y + height) + image.area(x + 2 * w, y, x + width, y + height),
                    )
                }
            }
            // Thresholds must rise, t0 < t1 < t2, for the four levels to be ordered.
            return when {
                value < t1 -> if (value < t0) 0 else 1
                value < t2 -> 2
                else -> 3
            }
        }

        /**
         * The added 1 keeps zero areas finite; equal areas give 0.
         */
        private fun cmp(a: Double, b: Double) = ln((1 + a) / (1 + b))
    }

    companion object {
        /**
         * Input has to be at this rate; HOP_SECONDS, the band indices and NOTES all derive from
         * it.
         */
        const val SAMPLE_RATE = 11025
        private const val FRAME_SIZE = 4096
        private const val HOP = 1366

        /** Seconds per fingerprint point. */
        const val HOP_SECONDS = HOP.toDouble() / SAMPLE_RATE

        /** Temporal smoothing weights over the last five chroma rows. */
        private val FILTER = doubleArrayOf(0.25, 0.75, 1.0, 0.75, 0.25)
        private const val OVERLAP = FRAME_SIZE - HOP
        private const val BANDS = 12
        private const val MIN_FREQ = 28.0
        private const val MAX_FREQ = 3520.0

        /** Hamming window, divided by 32767 to scale 16-bit samples to ±1. */
        private val WINDOW = DoubleArray(FRAME_SIZE) { (0.54 - 0.46 * cos(it * 2.0 * PI / (FRAME_SIZE - 1))) / 32767 }

        /**
         * 28 Hz maps to bin 10 and 3520 Hz to bin 1308, well below the Nyquist bin 2048.
         */
        private val MIN_INDEX = maxOf(1, (MIN_FREQ * FRAME_SIZE / SAMPLE_RATE).roundToInt())
        private val MAX_INDEX = minOf(FRAME_SIZE / 2, (MAX_FREQ * FRAME_SIZE / SAMPLE_RATE).roundToInt())

        /** Spectrum index → pitch class (chroma), counted from 27.5 Hz. */
        private val NOTES = IntArray(FRAME_SIZE / 2 + 1) { i ->
            if (i < MIN_INDEX || i >= MAX_INDEX) return@IntArray 0
            // Bin 100 is about 269.2 Hz, or 3.291 octaves above 27.5 Hz; 12 × 0.291 gives pitch
            // class 3.
            val octave = ln(i.toDouble() * SAMPLE_RATE / FRAME_SIZE / 27.5) / ln(2.0)
            (BANDS * (octave - floor(octave))).toInt().coerceIn(0, BANDS - 1)
        }

        private val GRAY = intArrayOf(0, 1, 3, 2)

        /** Chromaprint-style filters: (type, y, height, width, threshold0..2). */
        private val CLASSIFIERS = listOf(
            Classifier(0, 4, 3, 15, 1.98215, 2.35817, 2.63523),
            Classifier(4, 4, 6, 15, -1.03809, -0.651211, -0.282167),
            Classifier(1, 0, 4, 16, -0.298702, 0.119262, 0.558497),
            Classifier(3, 8, 2, 12, -0.105439, 0.0153946, 0.135898),
            Classifier(3, 4, 4, 8, -0.142891, 0.0258736, 0.200632),
            Classifier(4, 0, 3, 5, -0.826319, -0.590612, -0.368214),
            Classifier(1, 2, 2, 9, -0.557409, -0.233035, 0.0534525),
            Classifier(2, 7, 3, 4, -0.0646826, 0.00620476, 0.0784847),
            Classifier(2, 6, 2, 16, -0.192387, -0.029699, 0.215855),
            Classifier(2, 1, 3, 2, -0.0397818, -0.00568076, 0.0292026),
            Classifier(5, 10, 1, 15, -0.53823, -0.369934, -0.190235),
            Classifier(3, 6, 2, 10, -0.124877, 0.0296483, 0.139239),
            Classifier(2, 1, 1, 14, -0.101475, 0.0225617, 0.231971),
            Classifier(3, 5, 6, 4, -0.0799915, -0.00729616, 0.063262),
            Classifier(1, 9, 2, 12, -0.272556, 0.019424, 0.302559),
            Classifier(3, 4, 2, 14, -0.164292, -0.0321188, 0.0846339),
        )

        /** Widest filter window in rows. */
        private val MAX_WIDTH = CLASSIFIERS.maxOf { it.width }

        /** Code of an all-zero (silent) stretch. */
        val SILENCE: Int = run {
            // Every area of an all-zero image is 0, so each filter compares 0 against its
            // thresholds.
            val image = IntegralImage(List(MAX_WIDTH) { DoubleArray(BANDS) })
            CLASSIFIERS.fold(0) { code, classifier -> code shl 2 or GRAY[classifier.classify(image, 0)] }
        }
    }

    private val fft = Fft(FRAME_SIZE)
    private val frame = DoubleArray(FRAME_SIZE)
    private var filled = 0
    private val windowed = DoubleArray(FRAME_SIZE)
    private val power = DoubleArray(FRAME_SIZE / 2 + 1)
    private val recent = ArrayDeque<DoubleArray>()
    private val rows = ArrayList<DoubleArray>()
}
