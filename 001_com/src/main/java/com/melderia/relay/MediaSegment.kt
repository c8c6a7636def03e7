/*
 * Holds one media span as a byte offset, byte length and duration.
 */
package com.melderia.relay

data class MediaSegment(
    val offset: Long,
    val length: Long,
    val duration: Double
) {
    /**
     * Exclusive end, so offset 100 with length 50 gives 150.
     */
    val end: Long get() = offset + length
}
