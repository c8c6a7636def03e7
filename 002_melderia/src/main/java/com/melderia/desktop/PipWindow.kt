package com.melderia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.melderia.AppContainer
import com.melderia.playback.PlaybackAction
import com.melderia.playback.playbackAction
import com.melderia.ui.mobile.MobileTheme
import com.melderia.ui.mobile.PipContent
import com.melderia.ui.mobile.PipDrag
import com.melderia.ui.mobile.appLogoPainter
import com.melderia.ui.mobile.appPalette
import java.awt.Window as AwtWindow
import kotlin.math.roundToInt

/** Chromeless always-on-top PiP window. Esc goes back to the mini player ([onBack]); closing
 *  the window calls [onClose]. */
@Composable
fun PipWindow(
    container: AppContainer,
    remembered: MiniBounds?,
    near: AwtWindow?,
    onBounds: (MiniBounds) -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    val aspect by container.player.state.collectAsState()
    // Initial placement: the work area near [near], restored from [remembered] when present.
    val initial = remember {
        // Computed once per window. Later aspect changes reach the window through the effect
        // further down.
        PipPlacement.bounds(PipPlacement.workArea(near, remembered), aspect.displayAspect, remembered)
    }
    val state = rememberWindowState(
        position = WindowPosition(initial.x.dp, initial.y.dp),
        size = DpSize(initial.width.dp, initial.height.dp),
    )
    // Computed once per window from the OS name.
    val scaleSpace = remember { PipDrag.scaleSpace(System.getProperty("os.name").orEmpty()) }
    val drag = remember { PipWindowDrag() }
    Window(
        onCloseRequest = onClose,
        state = state,
        title = "MeldeRia",
        icon = appLogoPainter(),
        undecorated = true,
        resizable = false, // resizing goes through the handle paths below, not the frame
        alwaysOnTop = true,
        onKeyEvent = { event ->
            if (event.type == KeyEventType.KeyDown) {
                // Only key-down events are classified. Key-up is never consumed.
                pipKey(container, event.key, event.isShiftPressed, event.isCtrlPressed, event.isAltPressed, event.isMetaPressed, onBack, onClose)
            } else {
                false
            }
        },
    ) {
        val awt = window
        // Brings the new window to the front once, on first composition.
        LaunchedEffect(Unit) {
            awt.toFront()
        }
        // Keep the window height in step with the stream's display aspect.
        val aspectRatio = aspect.displayAspect
        // Runs again whenever the stream's display aspect changes, which keeps the window's shape
        // in step after the initial placement.
        LaunchedEffect(aspectRatio) {
            val ratio = PipPlacement.ratio(aspect.displayAspect)
            // Keeps the current width and derives the height. For example, width 480 at ratio 16/9
            // gives height 270.
            awt.setSize(awt.width, (awt.width / ratio).roundToInt())
        }
        MobileTheme(appPalette(container)) {
            PipContent(
                container,
                onBack = {
                    keepBounds(onBounds, awt)
                    onBack()
                },
                onClose = {
                    keepBounds(onBounds, awt)
                    onClose()
                },
                onMove = { startMouse, mouse ->
                    val cfg = awt.graphicsConfiguration
                    val startState = if (cfg != null) PipDrag.monitorOf(cfg) else null
                    if (startState != null) {
                        // A new start point marks a new gesture, so the anchor is captured once
                        // per drag and every later tick measures from that fixed start.
                        if (drag.moveStart != startMouse) {
                            drag.moveStart = startMouse
                            // The anchor is taken in device space, so the window moving under the
                            // pointer does not feed back into later ticks.
                            drag.moveAnchor = PipDrag.moveAnchor(
                                startMouse, awt.x, awt.y, awt.width, awt.height, startState, scaleSpace,
                            )
                        }
                        // If no anchor could be computed, this tick does nothing.
                        val anchor = drag.moveAnchor ?: return@PipContent
                        // A tick with no pointer movement would only re-place the window where it
                        // already is.
                        if (mouse == startMouse) return@PipContent
                        placePip(
                            awt,
                            PipDrag.moved(anchor, mouse, PipDrag.systemMonitors(), scaleSpace),
                        )
                    }
                },
                onResize = { startMouse, mouse ->
                    val cfg = awt.graphicsConfiguration
                    val startState = if (cfg != null) PipDrag.monitorOf(cfg) else null
                    if (startState != null) {
                        // Same per-gesture rule as the move path: the anchor is reset only when
                        // the start point changes.
                        if (drag.resizeStart != startMouse) {
                            drag.resizeStart = startMouse
                            // The top-left corner stays fixed in device space, and the width at
                            // gesture start is the base for every tick's scaling.
                            drag.resizeAnchor = PipResizeAnchor(
                                deviceX = PipDrag.toDeviceX(awt.x, startState, scaleSpace),
                                deviceY = PipDrag.toDeviceY(awt.y, startState, scaleSpace),
                                userWidth = awt.width,
                                monitor = startState,
                            )
                        }
                        val anchor = drag.resizeAnchor ?: return@PipContent
                        if (mouse == startMouse) return@PipContent // rest tick: no churn
                        // Source-aware ratio: a 4:3 stream keeps a 4:3 window.
                        val ratio = PipPlacement.ratio(container.player.state.value.displayAspect)
                        // Pointer deltas converted into the window's user space.
                        val (dx, dy) = PipDrag.userDelta(
                            startMouse, mouse, anchor.monitor.scaleX, anchor.monitor.scaleY, scaleSpace,
                        )
                        // Proportional scaling off the pre-resize width and the cumulative offset.
                        val width = PipPlacement.resizedWidth(anchor.userWidth, dx, dy, ratio)
                        // Height follows the width and stream ratio, and is never below 1. For
                        // example, width 480 at 16:9 gives 270.
                        val height = (width / ratio).roundToInt().coerceAtLeast(1)
                        placePip(
                            awt,
                            PipDrag.resizedBounds(
                                anchor.deviceX, anchor.deviceY, width, height,
                                anchor.monitor, PipDrag.systemMonitors(), scaleSpace,
                            ),
                        )
                    }
                },
            )
        } // MobileTheme
    }
}

/** Key handling for the PiP window: playback keys are classified by [playbackAction]; only
 *  actions with an effect here are acted on. Fullscreen/FocusChat/ToggleControls are not
 *  handled, and ToggleMic only when the mic button is shown. */
private fun pipKey(
    container: AppContainer,
    key: Key,
    shift: Boolean,
    ctrl: Boolean,
    alt: Boolean,
    meta: Boolean,
    onBack: () -> Unit,
    onClose: () -> Unit,
): Boolean {
    // Cmd-chords are left to the OS.
    if (meta) return false
    // Plain Esc goes back to the mini player.
    if (key == Key.Escape && !ctrl && !alt && !shift) {
        onBack()
        return true
    }
    // Keys with no playback meaning are left unconsumed, so they propagate.
    val action = playbackAction(key, shift, ctrl, alt) ?: return false
    when (action) {
        PlaybackAction.TogglePip -> { onBack(); return true }
        PlaybackAction.SkipSegment -> {
            // With no skip prompt showing, the key is left unconsumed.
            if (container.skips.prompt.value == null) return false
            container.skips.skip(); return true
        }
        PlaybackAction.Fullscreen,
        PlaybackAction.FocusChat,
        PlaybackAction.ToggleControls -> return false
        PlaybackAction.ToggleMic -> {
            // With the mic button hidden, the key is left unconsumed.
            if (!container.voice.ui.value.showMicButton) return false
            container.voice.toggleMic(); return true
        }
        else -> return container.playback.perform(action)
    }
}

/** Place the PiP: a size change goes through a single `setBounds`; with the size unchanged
 *  only the location is updated, and only when it differs. */
private fun placePip(window: AwtWindow, bounds: PipDrag.Bounds) {
    // A size change moves and resizes in one call. A location-only update is skipped when nothing
    // differs, so repeated ticks cause no extra frame churn.
    if (window.width != bounds.width || window.height != bounds.height) {
        window.setBounds(bounds.x, bounds.y, bounds.width, bounds.height)
    } else if (window.x != bounds.x || window.y != bounds.y) {
        window.setLocation(bounds.x, bounds.y)
    }
}

/** Reports the frame's current position and width to [onBounds]. */
private fun keepBounds(onBounds: (MiniBounds) -> Unit, awt: ComposeWindow) {
    // Only x, y and width are reported. The height is not part of the stored bounds.
    onBounds(MiniBounds(awt.x, awt.y, awt.width))
}
