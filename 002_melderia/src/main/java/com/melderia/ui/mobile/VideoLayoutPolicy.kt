/*
 * Lays out the first child as the video and an optional second child beside or below it. The
 * layout always reports the full incoming maximum size in both orientations.
 */
package com.melderia.ui.mobile

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Portrait: video vo vrchnej časti (16:9, najviac polovica výšky), druhý prvok pod ním;
 * Landscape: video vľavo, bočný panel vpravo.
 */
private class VideoLayoutPolicy(private val isPortrait: Boolean) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // There must be at least one child; without a second one, its area stays empty.
        val video = measurables[0]
        val side = measurables.getOrNull(1)
        return if (isPortrait) {
            val w = constraints.maxWidth
            // Example: a width of 1080 gives 607 from integer division, and a max height of 1000
            // caps it at 500.
            val h = (w * 9 / 16).coerceAtMost(constraints.maxHeight / 2)
            val placeableVideo = video.measure(Constraints.fixed(w, h))
            val placeableSide = side?.measure(
                Constraints.fixed(constraints.maxWidth, (constraints.maxHeight - h).coerceAtLeast(0)),
            )
            layout(constraints.maxWidth, constraints.maxHeight) {
                placeableVideo.placeRelative(0, 0)
                placeableSide?.placeRelative(0, h)
            }
        } else {
            // The side panel is measured first with minWidth 0 so it picks its own width. The
            // video takes the rest, e.g. 2000 − 600 = 1400, and the panel is placed at x 1400.
            val placeableSide = side?.measure(constraints.copy(minWidth = 0))
            val sideWidth = placeableSide?.width ?: 0
            val videoW = (constraints.maxWidth - sideWidth).coerceAtLeast(0)
            val placeableVideo = video.measure(Constraints.fixed(videoW, constraints.maxHeight))
            layout(constraints.maxWidth, constraints.maxHeight) {
                placeableVideo.placeRelative(0, 0)
                placeableSide?.placeRelative(videoW, 0)
            }
        }
    }
}
