/*
 * Measures the first child as a card inset by a 16 dp margin and places it horizontally centred.
 * Vertically it is centred, but pushed below the 16:9 video area and kept on screen.
 */
package com.melderia.ui.mobile

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

internal object PhonePortraitStatusCardPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val margin = 16.dp.roundToPx()
        // The margin is taken from both sides horizontally but only once vertically.
        val card = measurables[0].measure(
            Constraints(
                maxWidth = (constraints.maxWidth - margin * 2).coerceAtLeast(0),
                // Bound the card so it can't cover the whole screen.
                maxHeight = (constraints.maxHeight - margin).coerceAtLeast(0),
            ),
        )
        // Center the card vertically, but keep it below the 16:9 video area and fully on screen.
        val videoBottom = Math.min(
            constraints.maxWidth * 9 / 16,
            constraints.maxHeight / 2,
        )
        // This is the lowest top that keeps the card's bottom on screen, and it is zero when the
        // card is taller than the screen.
        val maxTop = (constraints.maxHeight - card.height).coerceAtLeast(0)
        val centeredTop = (constraints.maxHeight - card.height) / 2
        val minGap = 8.dp.roundToPx()
        val belowVideoTop = (videoBottom + minGap).coerceAtMost(maxTop)
        // For example, a 1080x2000 screen with a 1600-high card gives maxTop 400 and centredTop
        // 200, so y is 400 and the card sits at the bottom.
        val y = centeredTop.coerceAtLeast(belowVideoTop).coerceAtMost(maxTop)
        return layout(constraints.maxWidth, constraints.maxHeight) {
            card.placeRelative((constraints.maxWidth - card.width) / 2, y)
        }
    }
}
