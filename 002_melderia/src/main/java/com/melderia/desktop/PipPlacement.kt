package com.melderia.desktop

import com.melderia.ui.mobile.PipDrag
import com.melderia.ui.mobile.PipMonitor
import com.melderia.ui.mobile.PipScreenPointer
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import kotlin.math.abs
import kotlin.math.roundToInt

/** Where the picture-in-picture window last stood and how wide it was; its height follows the picture. */
data class MiniBounds(val x: Int, val y: Int, val width: Int)

/** The PiP window's first place and size, and the size rules of its resize handle. */
object PipPlacement {
    const val DEFAULT_WIDTH = 480
    const val MIN_WIDTH = 200
    private const val MARGIN = 24

    /**
     * The usable part (less task bars) of the screen that holds [remembered]'s corner, or else
     * the screen of [near], or else the default screen.
     */
    fun workArea(near: Window?, remembered: MiniBounds?): Rectangle {
        if (GraphicsEnvironment.isHeadless()) return Rectangle(0, 0, 1280, 800)
        val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
        val configs = env.screenDevices.map { it.defaultConfiguration }
        val gc = remembered?.let { r -> configs.firstOrNull { it.bounds.contains(r.x, r.y) } }
            ?: near?.graphicsConfiguration ?: env.defaultScreenDevice.defaultConfiguration
        val b = gc.bounds
        val i = Toolkit.getDefaultToolkit().getScreenInsets(gc)
        return Rectangle(b.x + i.left, b.y + i.top, b.width - i.left - i.right, b.height - i.top - i.bottom)
    }

    /** Width / height of the window for a picture of [displayAspect]; 16:9 while unknown or absurd. */
    fun ratio(displayAspect: Double): Double =
        if (displayAspect.isFinite() && displayAspect in 0.2..5.0) displayAspect else 16.0 / 9.0

    /**
     * The window's bounds in [area]: the remembered spot and width, or the default width in the
     * bottom-right corner; always whole inside the area.
     */
    fun bounds(area: Rectangle, displayAspect: Double, remembered: MiniBounds?): PipDrag.Bounds {
        val r = ratio(displayAspect)
        val maxWidth = minOf(area.width, (area.height * r).toInt()).coerceAtLeast(1)
        val width = (remembered?.width ?: DEFAULT_WIDTH).coerceIn(minOf(MIN_WIDTH, maxWidth), maxWidth)
        val height = (width / r).roundToInt().coerceIn(1, area.height.coerceAtLeast(1))
        val x = (remembered?.x ?: (area.x + area.width - width - MARGIN))
            .coerceIn(area.x, (area.x + area.width - width).coerceAtLeast(area.x))
        val y = (remembered?.y ?: (area.y + area.height - height - MARGIN))
            .coerceIn(area.y, (area.y + area.height - height).coerceAtLeast(area.y))
        return PipDrag.Bounds(x, y, width, height)
    }

    /**
     * The width after dragging the resize corner by ([dx], [dy]) from a window [userWidth] wide:
     * the axis that moved further decides, the height's travel counted in width at [ratio].
     */
    fun resizedWidth(userWidth: Int, dx: Int, dy: Int, ratio: Double): Int {
        val byHeight = (dy * ratio).roundToInt()
        val delta = if (abs(dx) >= abs(byHeight)) dx else byHeight
        return (userWidth + delta).coerceAtLeast(MIN_WIDTH)
    }
}

/** One PiP window's drag gestures: where each began and the anchor taken then. */
class PipWindowDrag {
    var moveStart: PipScreenPointer? = null
    var moveAnchor: PipDrag.MoveAnchor? = null
    var resizeStart: PipScreenPointer? = null
    var resizeAnchor: PipResizeAnchor? = null
}

/** A resize gesture's fixed top-left corner in device pixels, its starting width and its monitor. */
data class PipResizeAnchor(val deviceX: Int, val deviceY: Int, val userWidth: Int, val monitor: PipMonitor)
