/*
 * Handles one pointer gesture on the video surface. A primary press dragged beyond touch slop
 * moves the window, while an undragged press is treated as a click. lastPrimaryClick carries the
 * previous click time between calls, and videoPrimaryClickAction uses it to choose between
 * toggling fullscreen and clearing focus.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerButton
import java.awt.Point
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
internal suspend fun AwaitPointerEventScope.handleVideoGesture(
    lastPrimaryClick: Ref.LongRef,
    focusManager: FocusManager,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Waits for all pointers to lift without consuming anything, so secondary-button presses are
    // left for other handlers.
    if (currentEvent.button == PointerButton.Secondary) {
        while (awaitPointerEvent().changes.any { it.pressed }) Unit
        return
    }
    down.consume()
    val startLocal = down.position
    // Screen coordinates are preferred because local positions shift as the window moves; local
    // deltas are used when either screen point is null.
    var lastScreen: Point? = DesktopPlayerInput.screenPointerForWindowDrag()
    var lastLocal = startLocal
    var moved = false
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
        val c = event.changes.firstOrNull() ?: continue
        // Once slop is crossed, moved stays true, so later small movements keep dragging.
        if (!moved && (c.position - startLocal).getDistance() > viewConfiguration.touchSlop) moved = true
        if (moved) {
            val now = DesktopPlayerInput.screenPointerForWindowDrag()
            if (now != null && lastScreen != null) {
                val dxi = now.x - lastScreen.x
                val dyi = now.y - lastScreen.y
                if (dxi != 0 || dyi != 0) DesktopPlayerInput.moveWindow(dxi, dyi)
                lastScreen = now
            } else {
                // For example, x moving from 100.0 to 110.6 moves the window 11 px and advances
                // lastLocal to 110.6.
                val dx = (c.position.x - lastLocal.x).roundToInt()
                val dy = (c.position.y - lastLocal.y).roundToInt()
                if (dx != 0 || dy != 0) DesktopPlayerInput.moveWindow(dx, dy)
                lastLocal = c.position
            }
        }
        if (event.changes.none { it.pressed }) break
    }
    if (moved) {
        // A drag resets the click time, so the next click cannot pair with a click made before the
        // drag.
        lastPrimaryClick.element = 0L
        return
    }
    when (videoPrimaryClickAction(lastPrimaryClick.element, down.uptimeMillis, viewConfiguration.doubleTapTimeoutMillis)) {
        VideoPrimaryClick.DoubleClick -> {
            lastPrimaryClick.element = 0L
            DesktopPlayerInput.toggleFullscreen()
        }
        VideoPrimaryClick.SingleClick -> {
            lastPrimaryClick.element = down.uptimeMillis
            focusManager.clearFocus()
        }
    }
}
