package com.melderia.local

/**
 * A debounce that waits for a source to stop changing.
 *
 * The wait ends [settleMs] after the last change, but never later than [maxWaitMs]
 * after [startMs], so a source that never goes quiet is still accepted.
 */
class ChangeSettle(
    private val startMs: Long,
    private val settleMs: Long,
    private val maxWaitMs: Long,
) {
    /**
     * With no change, the wait ends settleMs after startMs.
     */
    private var lastMs = startMs

    /** The source changed (or its signature is first observed) at [nowMs]. */
    fun changed(nowMs: Long) {
        // A late change cannot push past the cap: with start 0, settle 500 and max 3000, a change
        // at 2800 still settles at 3000.
        lastMs = nowMs
    }

    /**
     * Milliseconds left to wait at [nowMs]. Zero or negative means settled.
     */
    fun waitMs(nowMs: Long): Long =
        minOf(lastMs + settleMs, startMs + maxWaitMs) - nowMs
}
