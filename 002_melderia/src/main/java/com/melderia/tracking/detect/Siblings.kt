package com.melderia.tracking.detect

/** The playing episode's own number plus the other episode files beside it. */
data class Siblings(val number: Int, val others: List<EpisodeFile>)
