/*
 * Checks PipPlacement against a 1280 by 760 work area that starts 40 px down: the default spot,
 * clamping a remembered spot, and resizing by drag.
 */
package com.melderia.desktop

import com.melderia.ui.mobile.PipDrag
import java.awt.Rectangle
import kotlin.test.Test
import kotlin.test.assertEquals

class PipPlacementTest {
    private val area = Rectangle(0, 40, 1280, 760)

    @Test
    fun anUnknownAspectFallsBackTo16by9InTheBottomRightCorner() {
        // 480 by 270 is 16:9, and 776 + 480 = 1256 and 506 + 270 = 776 both leave 24 px to the
        // area's right and bottom edges.
        assertEquals(PipDrag.Bounds(776, 506, 480, 270), PipPlacement.bounds(area, 0.0, null))
    }

    @Test
    fun aRememberedSpotOffTheWorkAreaIsPulledBackWhole() {
        // A 4:3 picture, remembered past the right edge and above the top, too wide for the height.
        assertEquals(PipDrag.Bounds(267, 40, 1013, 760), PipPlacement.bounds(area, 4.0 / 3.0, MiniBounds(2000, -50, 5000)))
    }

    @Test
    fun resizingFollowsTheAxisThatMovedFurtherAndKeepsAMinimum() {
        // dy 45 at 16:9 is 80 wide, more than dx 10, so 480 grows to 560.
        assertEquals(560, PipPlacement.resizedWidth(480, 10, 45, 16.0 / 9.0))
        assertEquals(PipPlacement.MIN_WIDTH, PipPlacement.resizedWidth(480, -400, 0, 16.0 / 9.0))
    }
}
