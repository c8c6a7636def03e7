package com.melderia.tracking

import com.melderia.media.SkipSegment
import com.melderia.player.Chapter

/** Turns a release's chapter markers into opening/ending skip ranges by title
 *  (e.g. "Opening", "Ending", "OP", "ED"), derived entirely from the chapter names. */
object ChapterSkips {
    // Full-title opening labels only; words merely containing op/ed don't match.
    private val opening =
        Regex("^(op|opening|intro|introduction|op ?\\d+|opening ?\\d+|opening (song|theme|credits|titles|sequence)|オープニング)$")

    private val ending =
        Regex("^(ed|ending|outro|credits|end credits|closing credits|ed ?\\d+|ending ?\\d+|ending (song|theme|credits|titles|sequence)|エンディング)$")

    private val separators = Regex("[^\\p{L}\\p{N}]+") // letters include CJK

    // Segments shorter than MIN or longer than the kind's MAX are ignored
    // (4min OP / 6min ED).
    private const val MIN_SECONDS = 10.0
    private const val MAX_OPENING_SECONDS = 240.0
    private const val MAX_ENDING_SECONDS = 360.0

    /** One [SkipSegment] per qualifying opening/ending chapter: it runs from
     *  the chapter's time to the next chapter's time (or [duration] for the
     *  last), ignored when not within [MIN_SECONDS, MAX_*_SECONDS] of that. */
    fun from(chapters: List<Chapter>, duration: Double): List<SkipSegment> {
        // Sort by time so each chapter ends where the next one begins.
        val sorted = chapters.sortedBy { it.time }
        return sorted.mapIndexedNotNull { index, chapter ->
            val title = chapter.title ?: ""
            // Runs of punctuation and spaces collapse to one space and lowercasing happens first,
            // so "[OP]" becomes "op" and "Opening-Theme" becomes "opening theme".
            val norm = separators.replace(title.lowercase(), " ").trim()
            val kind = when {
                opening.matches(norm) -> SkipSegment.Kind.OPENING
                ending.matches(norm) -> SkipSegment.Kind.ENDING
                else -> return@mapIndexedNotNull null
            }
            // Chapters sharing a start time give a zero length here, which the minimum check then
            // drops.
            val end = sorted.getOrNull(index + 1)?.time
                ?: duration.takeIf { it > 0 } // unknown duration and no next chapter -> skip this one
                ?: return@mapIndexedNotNull null
            val length = end - chapter.time
            val maxSeconds = if (kind == SkipSegment.Kind.OPENING) MAX_OPENING_SECONDS else MAX_ENDING_SECONDS
            // Limits depend on kind: a 300s opening is dropped, but a 300s ending is kept.
            if (length < MIN_SECONDS || length > maxSeconds) return@mapIndexedNotNull null
            SkipSegment(kind, chapter.time, end)
        }
    }
}
