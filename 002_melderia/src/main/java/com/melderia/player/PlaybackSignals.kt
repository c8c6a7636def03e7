package com.melderia.player

/**
 * Emission pacing for the player's event stream, kept apart so it can be
 * tested against a controllable clock. A rejected signal does not advance
 * the spacing.
 */
class PlaybackSignals {
    private var lastPositionMs = NEVER
    private var lastCacheSecond = NEVER_SECOND
    private var lastStatsMs = NEVER

    /** True at most ~4x/s; [seeking] bypasses the pace. */
    fun position(nowMs: Long, seeking: Boolean = false): Boolean {
        // The NEVER check lets the first call pass and keeps nowMs - Long.MIN_VALUE from
        // overflowing. For example, pass at 1000, reject at 1200, pass at 1250.
        if (!seeking && lastPositionMs != NEVER && nowMs - lastPositionMs < POSITION_MS) return false
        // A seek also restarts the spacing.
        lastPositionMs = nowMs
        return true
    }

    /** True when the whole second of buffered media changes WHILE buffering,
     * nothing while playing. */
    fun cache(seconds: Double, buffering: Boolean): Boolean {
        if (!buffering) return false
        // Truncates, so 2.1 and 2.9 s both count as second 2.
        val whole = seconds.toInt()
        if (whole == lastCacheSecond) return false
        lastCacheSecond = whole
        return true
    }

    /** True at most 2x/s. */
    fun stats(nowMs: Long): Boolean {
        if (lastStatsMs != NEVER && nowMs - lastStatsMs < STATS_MS) return false
        lastStatsMs = nowMs
        return true
    }

    /** Clears all pacing so the next event of each kind passes. */
    fun reset() {
        lastPositionMs = NEVER
        lastCacheSecond = NEVER_SECOND
        lastStatsMs = NEVER
    }

    companion object {
        const val POSITION_MS = 250L
        const val STATS_MS = 500L
        private const val NEVER = Long.MIN_VALUE
        private const val NEVER_SECOND = Int.MIN_VALUE
    }
}
