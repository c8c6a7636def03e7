package com.melderia.voice

interface DeepFilterBackend : AutoCloseable {

    /** Per-hop processing size — DeepFilterNet3 runs 480 samples (10 ms) at 48 kHz. */
    val hopSamples: Int get() = 480

    val name: String

    fun setAttenuationLimitDb(db: Float)

    fun setPostFilterBeta(beta: Float)

    /**
     * Filters one hop starting at offset, writing into pcm; the result is stored as local SNR in
     * dB.
     */
    fun processHop480(pcm: ShortArray, offset: Int): Float
}
