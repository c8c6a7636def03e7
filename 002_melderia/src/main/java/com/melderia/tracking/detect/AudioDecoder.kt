package com.melderia.tracking.detect

/**
 * Audio decoding contract used by the detection pipeline.
 */
interface AudioDecoder {

    /**
     * Decode up to [seconds] of audio starting at [start] from [uri] and emit
     * chunks to [sink] as shorts, stopping early when [cancelled] returns true.
     */
    fun decode(
        uri: String,
        start: Double,
        seconds: Double,
        languages: List<String>,
        sink: (ShortArray, Int) -> Unit,
        cancelled: () -> Boolean,
    ): Double?

    /** Duration of the media in seconds, or null if unknown. */
    fun duration(uri: String): Double?
}
