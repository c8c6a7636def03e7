/*
 * Computes a 960-point real FFT and its inverse by packing even samples into the real part and odd
 * samples into the imaginary part of a 480-point complex FFT, then separating the two interleaved
 * spectra with the unpack tables. The complex FFT splits 480 as 15 x 32: direct 15-point DFTs with
 * twiddles, radix-2 32-point FFTs, then a transpose. Every table is filled once in init. The
 * working arrays cRe, cIm, tmpRe and tmpIm are instance state overwritten by each call, so one
 * instance cannot serve two calls at once.
 */
package com.melderia.voice

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * FFT real de 960 puntos para frames de voz de 20 ms a 48 kHz.
 * Empaqueta la entrada real en una FFT compleja de 480 puntos (15 x 32).
 * En el espectro, el índice 0 es DC y el índice 480 es Nyquist.
 */
class RealFft960 {
    /**
     * Complex length, half of the 960 real samples, so the real spectrum has n + 1 = 481 bins.
     */
    private val n = 480
    private val r15 = 15
    private val r32 = 32

    private val cRe = FloatArray(n)
    private val cIm = FloatArray(n)
    private val tmpRe = FloatArray(n)
    private val tmpIm = FloatArray(n)

    /**
     * Indexed as k1*15 + n1 and holding the angle -2π·k1·n1/15.
     */
    private val dft15Cos = FloatArray(r15 * r15)
    private val dft15Sin = FloatArray(r15 * r15)
    /**
     * Inter-stage twiddles e^(-2πi·k1·n2/480), indexed k1*32 + n2.
     */
    private val twiddleCos = FloatArray(n)
    private val twiddleSin = FloatArray(n)

    private val bitRev32 = IntArray(r32)
    private val r32Cos = FloatArray(r32)
    private val r32Sin = FloatArray(r32)

    /**
     * Holds e^(-iπk/480), which rotates the odd-sample spectrum into place during unpacking.
     */
    private val unpackCos = FloatArray(n)
    private val unpackSin = FloatArray(n)

    init {
        // Descomposición 15x32: n = n1*32 + n2, k = k2*15 + k1.
        for (k1 in 0 until r15) for (n1 in 0 until r15) {
            val arg = -2.0 * PI * (k1 * n1) / r15
            dft15Cos[k1 * r15 + n1] = cos(arg).toFloat()
            dft15Sin[k1 * r15 + n1] = sin(arg).toFloat()
        }
        for (k1 in 0 until r15) for (n2 in 0 until r32) {
            val arg = -2.0 * PI * (k1 * n2) / n
            twiddleCos[k1 * r32 + n2] = cos(arg).toFloat()
            twiddleSin[k1 * r32 + n2] = sin(arg).toFloat()
        }
        for (i in 0 until r32) {
            var x = i
            var r = 0
            // Reverses the low 5 bits, so 1 (00001) maps to 16 and 6 (00110) maps to 12.
            repeat(5) { r = (r shl 1) or (x and 1); x = x ushr 1 }
            bitRev32[i] = r
            val arg = -2.0 * PI * i / r32
            r32Cos[i] = cos(arg).toFloat()
            r32Sin[i] = sin(arg).toFloat()
        }
        for (k in 0 until n) {
            val arg = -PI * k / n
            unpackCos[k] = cos(arg).toFloat()
            unpackSin[k] = sin(arg).toFloat()
        }
    }

    /**
     * Expects realIn to have at least 960 samples and outRe/outIm at least 481 entries. Output bin
     * k is Fe[k] + e^(-iπk/480)·Fd[k], where Fe and Fd are the spectra of the even and odd
     * samples.
     */
    fun forward(realIn: FloatArray, outRe: FloatArray, outIm: FloatArray) {
        for (i in 0 until n) {
            cRe[i] = realIn[2 * i]
            cIm[i] = realIn[2 * i + 1]
        }
        complexFft480(cRe, cIm, inverse = false)
        // Z[0] carries the even sum in its real part and the odd sum in its imaginary part, so
        // their sum is DC and their difference is the alternating-sign sum at Nyquist.
        outRe[0] = cRe[0] + cIm[0]
        outIm[0] = 0f
        outRe[n] = cRe[0] - cIm[0]
        outIm[n] = 0f
        for (k in 1 until n) {
            val nk = n - k
            // Uses conjugate symmetry of Z[k] and Z[n-k] to split out Fe and Fd, each halved.
            val feRe = 0.5f * (cRe[k] + cRe[nk])
            val feIm = 0.5f * (cIm[k] - cIm[nk])
            val fdRe = 0.5f * (cIm[k] + cIm[nk])
            val fdIm = -0.5f * (cRe[k] - cRe[nk])
            val wr = unpackCos[k]
            val wi = unpackSin[k]
            val xRe = fdRe * wr - fdIm * wi
            val xIm = fdRe * wi + fdIm * wr
            outRe[k] = feRe + xRe
            outIm[k] = feIm + xIm
        }
    }

    /**
     * Reads only bins 0..480 and ignores the imaginary parts of bins 0 and 480. No 1/n scaling is
     * applied, so forward followed by inverse returns the samples multiplied by 960.
     */
    fun inverse(inRe: FloatArray, inIm: FloatArray, realOut: FloatArray) {
        // The values stored here are twice the packed spectrum; the factor 2 is not removed.
        cRe[0] = inRe[0] + inRe[n]
        cIm[0] = inRe[0] - inRe[n]
        for (k in 1 until n) {
            val nk = n - k
            val feRe = inRe[k] + inRe[nk]
            val feIm = inIm[k] - inIm[nk]
            val fdRe = inRe[k] - inRe[nk]
            val fdIm = inIm[k] + inIm[nk]
            val wr = unpackCos[k]
            val wi = -unpackSin[k]
            val xRe = -(fdRe * wi + fdIm * wr)
            val xIm = fdRe * wr - fdIm * wi
            cRe[k] = feRe + xRe
            cIm[k] = feIm + xIm
        }

        complexFft480(cRe, cIm, inverse = true)
        for (i in 0 until n) {
            realOut[2 * i] = cRe[i]
            realOut[2 * i + 1] = cIm[i]
        }
    }

    /**
     * Transforms in place. Inverse only flips the sign of every sine term and performs no scaling.
     */
    private fun complexFft480(re: FloatArray, im: FloatArray, inverse: Boolean) {
        val sign = if (inverse) -1f else 1f

        // DFT de 15 puntos por cada n2, twiddle y almacenamiento en orden
        // bit-reverso para la FFT de 32 puntos.
        for (n2 in 0 until r32) {
            for (k1 in 0 until r15) {
                var sr = 0f
                var si = 0f
                val kBase = k1 * r15
                for (n1 in 0 until r15) {
                    val inIdx = n1 * r32 + n2
                    val ar = re[inIdx]
                    val ai = im[inIdx]
                    val wr = dft15Cos[kBase + n1]
                    val wi = sign * dft15Sin[kBase + n1]
                    sr += ar * wr - ai * wi
                    si += ar * wi + ai * wr
                }
                val tIdx = k1 * r32 + n2
                val tr = twiddleCos[tIdx]
                val ti = sign * twiddleSin[tIdx]
                // Writing at the bit-reversed n2 lets the in-place radix-2 pass below produce
                // natural order.
                val outIdx = k1 * r32 + bitRev32[n2]
                tmpRe[outIdx] = sr * tr - si * ti
                tmpIm[outIdx] = sr * ti + si * tr
            }
        }

        // FFT radix-2 de 32 puntos por cada k1.
        for (k1 in 0 until r15) {
            val base = k1 * r32
            var len = 2
            while (len <= r32) {
                val half = len shr 1
                // At len = 2 the step is 16, so only r32Cos[0] and r32Cos[16] are used. At len =
                // 32 the step is 1.
                val twStep = r32 / len
                var i = 0
                while (i < r32) {
                    for (j in 0 until half) {
                        val tw = j * twStep
                        val wr = r32Cos[tw]
                        val wi = sign * r32Sin[tw]
                        val uIdx = base + i + j
                        val vIdx = uIdx + half
                        val vr = tmpRe[vIdx] * wr - tmpIm[vIdx] * wi
                        val vi = tmpRe[vIdx] * wi + tmpIm[vIdx] * wr
                        val ur = tmpRe[uIdx]
                        val ui = tmpIm[uIdx]
                        tmpRe[uIdx] = ur + vr
                        tmpIm[uIdx] = ui + vi
                        tmpRe[vIdx] = ur - vr
                        tmpIm[vIdx] = ui - vi
                    }
                    i += len
                }
                len = len shl 1
            }
        }

        // Transposición al orden de salida k = k2*15 + k1.
        for (k1 in 0 until r15) {
            val base = k1 * r32
            for (k2 in 0 until r32) {
                // Example: k1 = 2 and k2 = 3 land at output index 47.
                val outIdx = k2 * r15 + k1
                re[outIdx] = tmpRe[base + k2]
                im[outIdx] = tmpIm[base + k2]
            }
        }
    }
}
