package com.melderia.sync

import kotlin.comparisons.compareValues

/** Orders pairs by their first (integer) component. */
class LocalRestOfSeasonComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Pair<*, *>).first as Int?, (b as Pair<*, *>).first as Int?)
}
