package com.melderia.tracking

import com.melderia.media.SkipSegment

/** What the player overlay renders: the segment plus its button label. */
data class SkipPrompt(val segment: SkipSegment) {
    /**
     * For example, the opening gives "Skip opening".
     */
    val label: String get() = "Skip ${segment.kind.label}"
}
