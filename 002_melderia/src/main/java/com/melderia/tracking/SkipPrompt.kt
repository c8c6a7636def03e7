package com.melderia.tracking

import com.melderia.media.SkipSegment

/** What the player overlay renders: the segment plus its button label. */
data class SkipPrompt(val segment: SkipSegment) {
    /**
     * For example, a kind labelled "Intro" gives "Skip Intro".
     */
    val label: String get() = "Skip ${segment.kind.label}"
}
