package com.melderia.relay

/** One page of segments, starting at segment number [from]. */
data class IndexPage(
    val from: Int,
    val segments: List<MediaSegment>,
    val growing: Boolean,
    val length: Long,
)
