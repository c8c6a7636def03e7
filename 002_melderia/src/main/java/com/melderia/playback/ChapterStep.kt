package com.melderia.playback

/** Where a chapter jump goes (see [chapterStep]). */
sealed interface ChapterStep {
    /** Seek within the file to [position] seconds. */
    data class Seek(val position: Double) : ChapterStep
    data object NextFile : ChapterStep
    data object PreviousFile : ChapterStep
    /** Already there: nothing to do. */
    data object Stay : ChapterStep
}
