package com.melderia.ui.mobile

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melderia.player.Chapter

// Chapter-marker overlay for the mobile seek bar: one small tick per chapter boundary, drawn
// across the full height of the canvas at the chapter's fractional position of `duration`.
//
// The projection helpers (`chapterBoundaries`, `chapterTitleAt`) are pure, non-composable
// functions so they can be tested without composing.

/**
 * Chapter times closer than this many seconds collapse to a single mark.
 */
internal const val SAME_CHAPTER_BOUNDARY_SECONDS: Double = 0.05

/**
 * Projects a chapter list onto a list of seek-bar boundaries. Drops non-finite times and times
 * outside `[0, duration]` (allowing a small slop, then clamping into range), sorts ascending,
 * collapses near-coincident boundaries (within [SAME_CHAPTER_BOUNDARY_SECONDS]) to a single
 * mark — the EARLIEST time wins and the distinct titles of the collapsed boundaries are joined
 * with `" · "` — and labels untitled (and blank-titled) marks `"Chapter N"` (1-based index over
 * the surviving marks).
 *
 * Returns an empty list when `duration` is not finite or not positive.
 */
internal fun chapterBoundaries(
    chapters: List<Chapter>,
    duration: Double,
): List<ChapterBoundary> {
    if (!duration.isFinite() || duration <= 0.0) return emptyList()
    // 1. Drop non-finite + out-of-range entries, then sort ascending so the collapse loop picks
    // the earliest boundary as the surviving mark.
    val valid = chapters
        .mapNotNull { c ->
            if (!c.time.isFinite()) return@mapNotNull null
            // With the 0.001 slop and a duration of 100, a time of 100.0005 is kept and clamped to
            // 100, while 100.002 is dropped.
            if (c.time < -TIME_SLOP || c.time > duration + TIME_SLOP) return@mapNotNull null
            // Clamp the survivor's time to `[0, duration]`.
            val safe = when {
                c.time < 0.0 -> 0.0
                c.time > duration -> duration
                else -> c.time
            }
            // Blank titles become null, so they get the "Chapter N" label and are never joined
            // into a collapsed run.
            val rawTitle = c.title?.trim()?.takeIf { it.isNotEmpty() }
            safe to rawTitle
        }
        .sortedBy { it.first }
    if (valid.isEmpty()) return emptyList()

    // 2. Collapse near-coincident boundaries. Keep the time of the first boundary in the run;
    // titles of subsequent collapsed boundaries that aren't already in the run are appended.
    // A gap of exactly `SAME_CHAPTER_BOUNDARY_SECONDS` collapses.
    val collapsed = mutableListOf<Pair<Double, MutableList<String>>>()
    for ((time, title) in valid) {
        val last = collapsed.lastOrNull()
        // The gap is measured from the run's first time, not the previous entry. For 0.0, 0.04 and
        // 0.08, the first two merge, but 0.08 is 0.08 past 0.0, so it starts a new mark.
        val close = last != null && (time - last.first) <= SAME_CHAPTER_BOUNDARY_SECONDS
        if (close) {
            val titles = last!!.second
            // Equal titles in one run appear once in the joined label.
            if (title != null && title !in titles) titles += title
        } else {
            collapsed += time to mutableListOf<String>().apply { if (title != null) add(title) }
        }
    }

    // 3. Auto-label untitled boundaries as `"Chapter N"` with a 1-based index over the surviving
    // (post-collapse) marks.
    return collapsed.mapIndexed { idx, (time, titles) ->
        val label = when {
            // N counts marks after collapsing. If chapters at 0.0 and 0.02 merge and 10.0 follows
            // untitled, that last mark is "Chapter 2".
            titles.isEmpty() -> "Chapter ${idx + 1}"
            titles.size == 1 -> titles[0]
            else -> titles.joinToString(" · ")
        }
        ChapterBoundary(time = time, label = label)
    }
}

/**
 * Returns the label of the boundary at-or-before [time] from a sorted [boundaries] list (the
 * one [chapterBoundaries] produces), or `null` if [time] is not finite, precedes the first
 * boundary, or [boundaries] is empty.
 */
internal fun chapterTitleAt(
    boundaries: List<ChapterBoundary>,
    time: Double,
): String? {
    if (!time.isFinite() || boundaries.isEmpty()) return null
    // This relies on ascending order, so the last match is the nearest boundary at or before time.
    return boundaries.lastOrNull { it.time <= time }?.label
}

/**
 * Draws one tick per chapter boundary across the seek bar.
 *
 * Renders NOTHING when no boundaries survive [chapterBoundaries] or when `duration` is not
 * finite or not positive.
 */
@Composable
fun ChapterMarks(
    chapters: List<Chapter>,
    duration: Double,
    modifier: Modifier = Modifier,
) {
    val boundaries = chapterBoundaries(chapters, duration)
    if (boundaries.isEmpty() || !duration.isFinite() || duration <= 0.0) return

    // The draw lambda is `remember`-keyed on `(boundaries, duration)`; it reads `size` fresh on
    // every draw pass, so a resize still reflows without a new lambda.
    val drawBlock: DrawScope.() -> Unit = remember(boundaries, duration) {
        {
            // The floor keeps ticks at least 2 px wide on screens with density below 1.
            val tickWidth = 2.dp.toPx().coerceAtLeast(2f)
            val edgePx = 1.dp.toPx()
            // Skip a tick that would render within `tickWidth + edgePx` px of the previously drawn
            // one — the EARLIER-positioned tick wins. The boundaries are sorted ascending, so a
            // running `lastDrawnX` is enough.
            var lastDrawnX = -1f
            for (b in boundaries) {
                val frac = (b.time / duration).coerceIn(0.0, 1.0).toFloat()
                val x = frac * size.width
                // With tickWidth 2 and edgePx 1, ticks at x=100 and x=102 are 2 px apart, under
                // the 3 px limit, so the second is skipped.
                if (lastDrawnX >= 0f && x - lastDrawnX < tickWidth + edgePx) continue
                lastDrawnX = x
                // Clamp to within the Canvas's bounds so an end-of-track tick (frac=1.0) still
                // paints fully.
                val rectLeft = (x - tickWidth / 2f).coerceIn(0f, (size.width - tickWidth).coerceAtLeast(0f))
                // The dark edge spans edgePx on each side of the tick, trimmed at the left border.
                // It is drawn first so the white tick covers its middle.
                val edgeLeft = (rectLeft - edgePx).coerceAtLeast(0f)
                drawRect(
                    color = CHAPTER_TICK_EDGE,
                    topLeft = Offset(edgeLeft, 0f),
                    size = Size(rectLeft - edgeLeft + tickWidth + edgePx, size.height),
                )
                drawRect(
                    color = CHAPTER_TICK,
                    topLeft = Offset(rectLeft, 0f),
                    size = Size(tickWidth, size.height),
                )
            }
        }
    }

    Canvas(
        modifier = modifier.testTag("chapter_marks"),
        onDraw = drawBlock,
    )
}

// Tolerance for chapter times slightly outside `[0, duration]`.
private const val TIME_SLOP: Double = 0.001

private val CHAPTER_TICK: Color = Color.White
private val CHAPTER_TICK_EDGE: Color = Color(0xFF101418)
