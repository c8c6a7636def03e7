package com.melderia.tracking.detect

/** A pair of matching ranges, one in each of two sequences. */
data class SharedRun(val aStart: Int, val aEnd: Int, val bStart: Int, val bEnd: Int) {
    /**
     * Half-open count from the a range only, e.g. 3 to 7 gives 4.
     */
    val length get() = aEnd - aStart
}
