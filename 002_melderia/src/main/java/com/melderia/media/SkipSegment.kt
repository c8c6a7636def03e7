package com.melderia.media

/** A skippable interval in [start, end] seconds — an opening theme or ending credits. */
data class SkipSegment(val kind: Kind, val start: Double, val end: Double) {
    /**
     * Each label is the lower-case form of its constant's name.
     */
    enum class Kind(val label: String) {
        OPENING("opening"),
        ENDING("ending"),
    }
}
