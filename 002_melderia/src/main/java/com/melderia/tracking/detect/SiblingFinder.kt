package com.melderia.tracking.detect

import com.melderia.sync.NowPlaying

/** Finds the episode files beside the one now playing, or null when there are none to report. */
interface SiblingFinder {
    /**
     * Suspends. Null means nothing to report, as distinct from an empty list.
     */
    suspend fun of(np: NowPlaying): Siblings?
}
