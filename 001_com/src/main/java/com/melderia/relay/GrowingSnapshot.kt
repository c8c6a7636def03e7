package com.melderia.relay

/** The segments indexed so far and the state of the media at one instant. */
data class GrowingSnapshot(
    val segments: List<MediaSegment>,
    val growing: Boolean,
    val live: Boolean,
    val length: Long,
    val final: Boolean = false,
) {
    /**
     * Total indexed duration; 0.0 when there are no segments.
     */
    val indexedSeconds: Double get() = segments.sumOf { it.duration }
}
