package com.melderia.ui.mobile

import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import kotlin.math.ceil
import kotlin.math.min

/**
 * Pure math for dragging and resizing the floating popout window so "where the window is"
 * and "where the pointer is" stay consistent under every OS display-scaling model and on
 * mixed-DPI multi-monitor setups.
 *
 * Compose positions windows in "user space", while pointer readings are java.awt
 * coordinates; how the two relate depends on the OS — see [ScaleSpace]. Before any
 * comparison or arithmetic, every coordinate is converted into one canonical `device`
 * space via the [PipMonitor] scale, window bounds are clamped so they stay visible on some
 * known monitor, and all device-space arithmetic is saturating instead of overflowing.
 */
object PipDrag {

    /**
     * How user-space coordinates map to the canonical device-pixel space.
     *
     * - [ORIGIN_RELATIVE] (Windows): the monitor's origin stays put and only the offset
     *   from it is scaled: device = origin + (user − origin) · scale.
     * - [ABSOLUTE] (Linux and anything else): device = user · scale.
     * - [UNIFIED] (macOS): user space already IS device space.
     */
    enum class ScaleSpace { ORIGIN_RELATIVE, ABSOLUTE, UNIFIED }

    /**
     * The stable reference a drag is measured against, frozen in canonical device
     * space on the first pointer reading (see [moved]). Every later frame is
     * computed fresh from these numbers plus the latest pointer reading only —
     * never from the previous frame's output, so per-frame rounding can never
     * accumulate into drift.
     */
    data class MoveAnchor(
        val pointerDeviceX: Int,
        val pointerDeviceY: Int,
        val windowDeviceX: Int,
        val windowDeviceY: Int,
        val deviceWidth: Int,
        val deviceHeight: Int,
    )

    /** PiP bounds in user space — directly consumable by Compose's `WindowState`. */
    data class Bounds(val x: Int, val y: Int, val width: Int, val height: Int)

    // ---- Live input (desktop) ----

    /**
     * The OS pointer with the monitor it is on, or null when java.awt reports no pointer,
     * device or configuration, or the lookup fails.
     */
    fun systemPointer(): PipScreenPointer? {
        return runCatching {
            // Any exception, such as HeadlessException from MouseInfo, is caught by runCatching,
            // and the result is null.
            val info = MouseInfo.getPointerInfo() ?: return null
            val device = info.device ?: return null
            val gc = device.defaultConfiguration ?: return null
            PipScreenPointer(info.location.x, info.location.y, monitorOf(gc))
        }.getOrNull()
    }

    /** All attached monitors; empty when headless or when the lookup fails. */
    fun systemMonitors(): List<PipMonitor> {
        return runCatching {
            // Checking headless first returns an empty list before querying screen devices, which
            // would throw in headless mode.
            if (GraphicsEnvironment.isHeadless()) return emptyList()
            GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
                .mapNotNull { device -> device.defaultConfiguration?.let { monitorOf(it) } }
        }.getOrDefault(emptyList())
    }

    /** One java.awt configuration's monitor: its bounds and default-transform scale. */
    fun monitorOf(gc: GraphicsConfiguration): PipMonitor {
        val b = gc.bounds
        // In java.awt the default transform carries the display scale, for example 1.5 at 150%.
        val t = gc.defaultTransform
        return PipMonitor(
            b.x, b.y, b.width, b.height,
            t.scaleX,
            t.scaleY,
        )
    }

    // ---- Movement (pure) ----

    /**
     * Freeze the drag reference from one pointer reading and the window's bounds in
     * user space: the pointer coordinates and window origin are converted into the
     * canonical device space using the monitors the pointer and window were read on,
     * and the window size is converted once with the window monitor's scale.
     */
    fun moveAnchor(
        pointer: PipScreenPointer,
        windowX: Int,
        windowY: Int,
        windowWidth: Int,
        windowHeight: Int,
        windowMonitor: PipMonitor,
        space: ScaleSpace,
    ): MoveAnchor = MoveAnchor(
        pointerDeviceX = toDeviceX(pointer.x, pointer.monitor, space),
        pointerDeviceY = toDeviceY(pointer.y, pointer.monitor, space),
        windowDeviceX = toDeviceX(windowX, windowMonitor, space),
        windowDeviceY = toDeviceY(windowY, windowMonitor, space),
        deviceWidth = toDeviceSize(windowWidth, windowMonitor.scaleX, space),
        deviceHeight = toDeviceSize(windowHeight, windowMonitor.scaleY, space),
    )

    /**
     * Window bounds for the pointer reading `pointer`: the anchored window origin plus
     * the pointer's device-space travel since the anchor, clamped onto the monitors and
     * projected back to user space. All arithmetic is saturating.
     */
    fun moved(
        anchor: MoveAnchor,
        pointer: PipScreenPointer,
        monitors: List<PipMonitor>,
        space: ScaleSpace,
    ): Bounds {
        // Travel is taken from the anchor rather than the previous frame. Each pointer reading is
        // converted with its own monitor's scale, so crossing monitors stays consistent.
        val x = add(anchor.windowDeviceX, deviceTravel(anchor.pointerDeviceX, toDeviceX(pointer.x, pointer.monitor, space)))
        val y = add(anchor.windowDeviceY, deviceTravel(anchor.pointerDeviceY, toDeviceY(pointer.y, pointer.monitor, space)))
        // The pointer's monitor is used as the fallback when no monitors are known.
        return placeDevice(x, y, anchor.deviceWidth, anchor.deviceHeight, pointer.monitor, monitors, space)
    }

    /**
     * Pointer travel from `start` to `current`, measured in canonical device space and
     * converted to user space per axis with `scaleX` / `scaleY`.
     */
    fun userDelta(
        start: PipScreenPointer,
        current: PipScreenPointer,
        scaleX: Double,
        scaleY: Double,
        space: ScaleSpace,
    ): Pair<Int, Int> {
        val dx = deviceTravel(
            toDeviceX(start.x, start.monitor, space),
            toDeviceX(current.x, current.monitor, space),
        )
        val dy = deviceTravel(
            toDeviceY(start.y, start.monitor, space),
            toDeviceY(current.y, current.monitor, space),
        )
        // Each axis is converted with the caller's scale, not with either pointer's monitor.
        return userDelta(dx, scaleX, space) to userDelta(dy, scaleY, space)
    }

    /** Travel between two device coordinates, saturated to the [Int] range. */
    private fun deviceTravel(from: Int, to: Int): Int =
        (to.toLong() - from.toLong()).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()

    /**
     * A requested size (user space on `sizeMonitor`) placed at the device origin
     * (`deviceX`, `deviceY`): the size is converted to canonical device pixels, the
     * rectangle is clamped onto the monitors, and the user size is re-derived from the
     * target monitor's scale only if the window's centre landed on another monitor.
     */
    fun resizedBounds(
        deviceX: Int,
        deviceY: Int,
        userWidth: Int,
        userHeight: Int,
        sizeMonitor: PipMonitor,
        monitors: List<PipMonitor>,
        space: ScaleSpace,
    ): Bounds {
        // Zero or negative requested sizes become 1 before conversion.
        val requestWidth = userWidth.coerceAtLeast(1)
        val requestHeight = userHeight.coerceAtLeast(1)
        val deviceWidth = toDeviceSize(requestWidth, sizeMonitor.scaleX, space)
        val deviceHeight = toDeviceSize(requestHeight, sizeMonitor.scaleY, space)
        // Clamping uses the device size from sizeMonitor. Only the user size is re-derived
        // afterwards, and only for a different target monitor.
        val clamped = clampDevice(deviceX, deviceY, deviceWidth, deviceHeight, monitors, space)
        val target = monitorUnder(
            clamped.x + deviceWidth / 2,
            clamped.y + deviceHeight / 2,
            monitors,
            fallback = sizeMonitor,
            space = space,
        )
        // On the same monitor the requested size is kept exactly, because a round trip can drift.
        // At scale 0.5, 3 becomes 1.5, rounds to 1, and comes back as 2.
        val userWidth = if (sameMonitor(target, sizeMonitor)) requestWidth
            else toUserSize(deviceWidth, target.scaleX, space)
        val userHeight = if (sameMonitor(target, sizeMonitor)) requestHeight
            else toUserSize(deviceHeight, target.scaleY, space)
        return Bounds(
            toUser(clamped.x, target.x, target.scaleX, space),
            toUser(clamped.y, target.y, target.scaleY, space),
            userWidth,
            userHeight,
        )
    }

    // ---- Canonical conversion ----

    /** User X on `monitor` → canonical device X. */
    fun toDeviceX(user: Int, monitor: PipMonitor, space: ScaleSpace): Int =
        toDevice(user, monitor.x, monitor.scaleX, space)

    /** User Y on `monitor` → canonical device Y. */
    fun toDeviceY(user: Int, monitor: PipMonitor, space: ScaleSpace): Int =
        toDevice(user, monitor.y, monitor.scaleY, space)

    // ---- Core ----

    /** Clamp device-space bounds and project them back to user bounds on the best monitor. */
    private fun placeDevice(
        deviceX: Int,
        deviceY: Int,
        deviceWidth: Int,
        deviceHeight: Int,
        fallback: PipMonitor,
        monitors: List<PipMonitor>,
        space: ScaleSpace,
    ): Bounds {
        // Zero or negative sizes are raised to 1 pixel.
        val width = deviceWidth.coerceAtLeast(1)
        val height = deviceHeight.coerceAtLeast(1)
        val clamped = clampDevice(deviceX, deviceY, width, height, monitors, space)
        // The target monitor is found from the centre of the clamped rectangle. The user size is
        // then re-derived with that monitor's scale: 800 device pixels on a scale-2 target becomes
        // 400.
        val target = monitorUnder(clamped.x + width / 2, clamped.y + height / 2, monitors, fallback, space)
        return Bounds(
            toUser(clamped.x, target.x, target.scaleX, space),
            toUser(clamped.y, target.y, target.scaleY, space),
            toUserSize(width, target.scaleX, space),
            toUserSize(height, target.scaleY, space),
        )
    }

    /** Keeps the window as is while it stays visible on some monitor, else slides it onto the nearest one. */
    private fun clampDevice(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        monitors: List<PipMonitor>,
        space: ScaleSpace,
    ): DeviceRect {
        val window = DeviceRect(x, y, width, height)
        // Zero-sized monitors are dropped so they can never be chosen as the slide target.
        val screens = monitors.map { deviceBounds(it, space) }
            .filter { it.width > 0 && it.height > 0 }
        // With no usable monitors, or when the window already keeps enough overlap with one, the
        // rectangle is returned unchanged.
        if (screens.isEmpty() || screens.any { visibleOn(window, it) }) return window
        // Choosing the nearest screen is safe here because screens is non-empty. Ties fall back to
        // the smallest x, then y.
        val nearest = screens.minWith(compareBy({ gap(window, it) }, { it.x }, { it.y }))
        return slideOnto(window, nearest)
    }

    /**
     * Picks the monitor whose scale converts a device point back to user space. With no monitors
     * it returns fallback.
     */
    private fun monitorUnder(
        deviceX: Int,
        deviceY: Int,
        monitors: List<PipMonitor>,
        fallback: PipMonitor,
        space: ScaleSpace,
    ): PipMonitor {
        val hits = monitors.filter { deviceBounds(it, space).contains(deviceX, deviceY) }
        return when {
            hits.size == 1 -> hits.first()
            // When device rectangles overlap, the monitor whose centre is closest to the point
            // wins.
            hits.size > 1 -> hits.minBy { monitor ->
                val bounds = deviceBounds(monitor, space)
                distance2(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, deviceX, deviceY)
            }
            // Between monitors (or before AWT reports any): the nearest one owns the conversion.
            monitors.isEmpty() -> fallback
            else -> monitors.minWith(
                compareBy({ gap(DeviceRect(deviceX, deviceY, 1, 1), deviceBounds(it, space)) }, { it.x }, { it.y }),
            )
        }
    }

    /** The monitor's canonical device-space rectangle under `space`.
     *
     * [ScaleSpace.ORIGIN_RELATIVE] keeps the origin and multiplies only the size by the
     * scale. [ScaleSpace.ABSOLUTE] multiplies both origin and size. [ScaleSpace.UNIFIED]
     * is identity. Sizes never go below zero. */
    private fun deviceBounds(monitor: PipMonitor, space: ScaleSpace): DeviceRect = when (space) {
        ScaleSpace.UNIFIED -> DeviceRect(
            monitor.x, monitor.y,
            monitor.width.coerceAtLeast(0), monitor.height.coerceAtLeast(0),
        )
        ScaleSpace.ABSOLUTE -> DeviceRect(
            clipRound(monitor.x * scale(monitor.scaleX)),
            clipRound(monitor.y * scale(monitor.scaleY)),
            clipRound(monitor.width * scale(monitor.scaleX)).coerceAtLeast(0),
            clipRound(monitor.height * scale(monitor.scaleY)).coerceAtLeast(0),
        )
        // The origin stays unscaled while the size grows. A 1920-wide monitor at 0 with scale 1.5
        // therefore spans 0..2880 and can overlap a neighbour at 1920.
        ScaleSpace.ORIGIN_RELATIVE -> DeviceRect(
            monitor.x, monitor.y,
            clipRound(monitor.width * scale(monitor.scaleX)).coerceAtLeast(0),
            clipRound(monitor.height * scale(monitor.scaleY)).coerceAtLeast(0),
        )
    }

    /** True when both readings describe the same monitor geometry and scale. */
    private fun sameMonitor(a: PipMonitor, b: PipMonitor): Boolean =
        a.x == b.x && a.y == b.y && a.width == b.width && a.height == b.height && a.scaleX == b.scaleX && a.scaleY == b.scaleY

    private fun toDevice(user: Int, origin: Int, ratio: Double, space: ScaleSpace): Int {
        // A scale that is NaN, infinite, zero or negative is treated as 1.
        val scale = scale(ratio)
        return when (space) {
            ScaleSpace.UNIFIED -> user
            // ABSOLUTE scales the whole coordinate: user 100 at scale 2 is device 200.
            ScaleSpace.ABSOLUTE -> clipRound(user * scale)
            // The offset is taken in Long before scaling, so it cannot wrap. With origin 1920,
            // scale 1.5 and user 2020, this gives 1920 + 150 = 2070.
            ScaleSpace.ORIGIN_RELATIVE -> add(origin, clipRound((user.toLong() - origin) * scale))
        }
    }

    private fun toUser(device: Int, origin: Int, ratio: Double, space: ScaleSpace): Int {
        val scale = scale(ratio)
        return when (space) {
            ScaleSpace.UNIFIED -> device
            ScaleSpace.ABSOLUTE -> clipRound(device / scale)
            // This is the inverse of the ORIGIN_RELATIVE branch in toDevice. Device 2070 with
            // origin 1920 and scale 1.5 maps back to 1920 + 100 = 2020.
            ScaleSpace.ORIGIN_RELATIVE -> add(origin, clipRound((device.toLong() - origin) / scale))
        }
    }

    /**
     * UNIFIED keeps the size as is. Every space guarantees at least 1 pixel.
     */
    private fun toDeviceSize(user: Int, ratio: Double, space: ScaleSpace): Int =
        if (space == ScaleSpace.UNIFIED) user.coerceAtLeast(1)
        else clipRound(user * scale(ratio)).coerceAtLeast(1)

    private fun toUserSize(device: Int, ratio: Double, space: ScaleSpace): Int =
        if (space == ScaleSpace.UNIFIED) device.coerceAtLeast(1)
        else clipRound(device / scale(ratio)).coerceAtLeast(1)

    /** A user-space delta derived from a canonical device-pixel travel: unified space keeps
     * the device delta, every other space divides it by the scale. */
    private fun userDelta(deviceDelta: Int, ratio: Double, space: ScaleSpace): Int =
        if (space == ScaleSpace.UNIFIED) deviceDelta else clipRound(deviceDelta / scale(ratio))

    /** The scale itself when finite and positive, else 1. */
    private fun scale(ratio: Double): Double =
        if (ratio.isFinite() && ratio > 0.0) ratio else 1.0

    /** Ceil(x − 0.5), i.e. halves round down; saturates to the [Int] range and maps non-finite values to 0. */
    private fun clipRound(value: Double): Int =
        when {
            // Rounds with ceil(value - 0.5), so exact halves go down: 2.5 → 2, 2.6 → 3, -2.5 → -3.
            // NaN and infinities become 0 before the saturation checks.
            !value.isFinite() -> 0
            ceil(value - 0.5).let { it >= Int.MAX_VALUE } -> Int.MAX_VALUE
            ceil(value - 0.5).let { it <= Int.MIN_VALUE } -> Int.MIN_VALUE
            else -> ceil(value - 0.5).toInt()
        }

    /** Saturating Int addition: absurd origins/deltas pin to the bound instead of wrapping. */
    private fun add(a: Int, b: Int): Int =
        (a.toLong() + b.toLong()).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()

    private data class DeviceRect(val x: Int, val y: Int, val width: Int, val height: Int) {
        // The rectangle is half-open: the right and bottom edges are outside.
        fun contains(px: Int, py: Int) = px >= x && py >= y && px < x + width && py < y + height
    }

    private fun visibleOn(window: DeviceRect, screen: DeviceRect): Boolean {
        val overlapW = overlap(window.x, window.width, screen.x, screen.width)
        val overlapH = overlap(window.y, window.height, screen.y, screen.height)
        if (overlapW <= 0 || overlapH <= 0) return false
        // The required overlap per axis is min(32, window size, screen size), so a 20-pixel-wide
        // window needs only 20 pixels of overlap.
        return overlapW >= min(MIN_VISIBLE_DEVICE_PX, min(window.width, screen.width)) &&
            overlapH >= min(MIN_VISIBLE_DEVICE_PX, min(window.height, screen.height))
    }

    private fun slideOnto(window: DeviceRect, screen: DeviceRect): DeviceRect {
        // The floor of 1 keeps the required overlap positive.
        val minVisibleW = min(MIN_VISIBLE_DEVICE_PX, min(window.width, screen.width)).coerceAtLeast(1)
        val minVisibleH = min(MIN_VISIBLE_DEVICE_PX, min(window.height, screen.height)).coerceAtLeast(1)
        return DeviceRect(
            slide(window.x, window.width, screen.x, screen.width, minVisibleW),
            slide(window.y, window.height, screen.y, screen.height, minVisibleH),
            window.width,
            window.height,
        )
    }

    private fun slide(position: Int, size: Int, screenStart: Int, screenSize: Int, minVisible: Int): Int {
        // This is the range of positions that leaves minVisible pixels on screen. For a screen
        // 0..1920, size 400 and minVisible 32, it allows -368..1888.
        val min = screenStart + minVisible - size
        val max = screenStart + screenSize - minVisible
        // When that range is empty, the window is pinned to the screen start.
        return if (min <= max) position.coerceIn(min, max) else screenStart
    }

    /**
     * Disjoint spans yield 0 rather than a negative overlap.
     */
    private fun overlap(a: Int, aSize: Int, b: Int, bSize: Int): Int =
        (minOf(a + aSize, b + bSize) - maxOf(a, b)).coerceAtLeast(0)

    /**
     * Returns the squared distance between the edges, which is 0 when the rectangles touch or
     * overlap.
     */
    private fun gap(window: DeviceRect, screen: DeviceRect): Long {
        val dx = axisGap(window.x, window.width, screen.x, screen.width)
        val dy = axisGap(window.y, window.height, screen.y, screen.height)
        return dx * dx + dy * dy
    }

    private fun axisGap(a: Int, aSize: Int, b: Int, bSize: Int): Long = when {
        a + aSize <= b -> (b - (a + aSize)).toLong()
        b + bSize <= a -> (a - (b + bSize)).toLong()
        else -> 0L
    }

    private fun distance2(ax: Int, ay: Int, bx: Int, by: Int): Long {
        // Coordinates are widened to Long before squaring, so large separations cannot overflow.
        val dx = ax.toLong() - bx.toLong()
        val dy = ay.toLong() - by.toLong()
        return dx * dx + dy * dy
    }

    /** How the desktop OS models coordinates and DPI, derived from the OS name alone:
     * Windows is [ScaleSpace.ORIGIN_RELATIVE], macOS [ScaleSpace.UNIFIED], anything
     * else [ScaleSpace.ABSOLUTE]. */
    fun scaleSpace(osName: String): ScaleSpace {
        val name = osName.lowercase()
        return when {
            // The test is a case-insensitive substring match, so "Windows 11" maps to
            // ORIGIN_RELATIVE.
            name.contains("win") -> ScaleSpace.ORIGIN_RELATIVE
            name.contains("mac") -> ScaleSpace.UNIFIED
            else -> ScaleSpace.ABSOLUTE
        }
    }

    /**
     * Minimum overlap per axis, in canonical device pixels, a window must keep with a
     * monitor to count as visible; smaller windows or monitors need only their own size.
     */
    const val MIN_VISIBLE_DEVICE_PX = 32
}
