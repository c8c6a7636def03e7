package com.melderia.ui.mobile

/**
 * A chapter boundary on the seek timeline: where a chapter starts and its title.
 */
data class ChapterBoundary(val time: Double, val label: String)
