package com.melderia.tracking.detect

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Self-contained radix-2 DFT-by-FFT (Cooley–Tukey) over real input; computes a
 * power spectrum. [size] must be a power of two.
 */
internal class Fft(private val size: Int) {

    private val re = DoubleArray(size)
    private val im = DoubleArray(size)
    private val cosTable =
        DoubleArray(size / 2) { j -> cos(2.0 * PI * j / size) }
    private val sinTable =
        DoubleArray(size / 2) { j -> -sin(2.0 * PI * j / size) } // forward = -2πi
    private val reversed = IntArray(size)

    init {
        require(size >= 2 && (size and (size - 1)) == 0) { "FFT size must be a power of two" }
        // Keeps the top log2(size) bits of the 32-bit reversal; for size 8, shift is 29 and index
        // 1 maps to 4.
        val shift = 32 - Integer.numberOfTrailingZeros(size)
        for (i in 0 until size) {
            reversed[i] = Integer.reverse(i) ushr shift
        }
    }

    /**
     * Compute the power spectrum of [input] (real, length == size) into
     * [power] (length == size / 2 + 1, bins 0..Nyquist).
     */
    fun powerSpectrum(input: DoubleArray, power: DoubleArray) {
        // Bit-reversal permutation.
        for (i in 0 until size) {
            re[reversed[i]] = input[i]
            im[reversed[i]] = 0.0
        }
        // Butterflies.
        var len = 1
        while (len < size) {
            // Spaces twiddle lookups so that entry k*step is the angle for k/(2*len); for size 8
            // and len 2, indices 0 and 2 are used.
            val step = size / (len * 2)
            var start = 0
            while (start < size) {
                var tableIndex = 0
                for (j in start until start + len) {
                    val wr = cosTable[tableIndex]
                    val wi = sinTable[tableIndex]
                    val m = j + len
                    val tr = wr * re[m] - wi * im[m]
                    val ti = wr * im[m] + wi * re[m]
                    // Both outputs are taken from re[j] and im[j] before they are overwritten
                    // below.
                    re[m] = re[j] - tr
                    im[m] = im[j] - ti
                    re[j] += tr
                    im[j] += ti
                    tableIndex += step
                }
                start += len * 2
            }
            len *= 2
        }
        // Power (squared magnitude) of the first N/2 + 1 bins.
        val n = size / 2
        // Inclusive range, so [power] needs size / 2 + 1 slots.
        for (i in 0..n) {
            power[i] = re[i] * re[i] + im[i] * im[i]
        }
    }
}
