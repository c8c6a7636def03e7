/*
 * Lays out the desktop picture-in-picture window: a black box holding the video, a top row with
 * title, back and close buttons, a central play-pause button, and a bottom seek and volume strip,
 * with all of these controls shown only while the pointer hovers. The video area and the
 * bottom-right grip read the pointer in system-screen coordinates through PipDrag.systemPointer
 * and report (start, now) pairs to the caller's onMove and onResize callbacks, which do the actual
 * window movement. A plain click on the video does nothing, and two quick clicks call onBack.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melderia.AppContainer
import com.melderia.player.PlaybackState
import java.awt.Cursor
import kotlinx.coroutines.delay

/**
 * Root of the detached PiP window: the video surface plus a hover overlay with back/close
 * buttons, play-pause, seek bar and volume control.
 */
@Composable
fun PipContent(
    container: AppContainer,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onMove: (PipScreenPointer, PipScreenPointer) -> Unit,
    onResize: (PipScreenPointer, PipScreenPointer) -> Unit,
) {
    val player = container.player
    val state by player.state.collectAsState()
    val nowPlaying by container.playlist.nowPlaying.collectAsState()
    // The same interaction source feeds hoverable on the root box and collectIsHoveredAsState, so
    // any pointer inside the window, including over the controls, keeps them visible.
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .hoverable(hover)
            .testTag("pip_window"),
    ) {
        // Dragging the video moves the window and a double-click returns to the full player.
        Box(Modifier.fillMaxSize().moveAndDoubleClick(onMove, onBack)) {
            // The video sits inside the gesture box, so drags and double-clicks on the picture
            // reach moveAndDoubleClick, while the controls drawn later sit on top and take their
            // own clicks.
            VideoSurface(player, Modifier.fillMaxSize())
        }
        // ---- Controls, shown only while hovering over the PiP window.
        if (hovered) {
        Row(
            Modifier.fillMaxWidth().align(Alignment.TopCenter)
                .background(Brush.verticalGradient(listOf(Color(0xCC000000), Color.Transparent)))
                .padding(start = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight of 1f gives the title all width left over after the two icon buttons,
            // keeping them at the right edge; with nothing playing it shows an empty string.
            Text(
                nowPlaying?.title ?: "", color = Color.White,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onBack, modifier = Modifier.testTag("pip_back")) {
                Icon(Icons.Default.OpenInFull, "Back to player", tint = Color.White)
            }
            IconButton(onClick = onClose, modifier = Modifier.testTag("pip_close")) {
                Icon(Icons.Default.Close, contentDescription = "Close PiP", tint = Color.White)
            }
        }
        // The click flips player.isPaused directly, but the icon below reads state.paused from the
        // collected flow, so the icon only changes once the player emits its new state.
        Surface(
            onClick = { player.isPaused = !player.isPaused },
            modifier = Modifier.align(Alignment.Center).size(52.dp).testTag("pip_play_pause"),
            shape = RoundedCornerShape(50),
            color = Color.Black.copy(alpha = 0.5f),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    if (state.paused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                    if (state.paused) "Play" else "Pause",
                    Modifier.size(32.dp),
                    tint = Color.White,
                )
            }
        }
        // Bottom gradient strip: seek bar and volume control.
        Column(
            Modifier.fillMaxWidth().align(Alignment.BottomCenter)
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000))))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // PipSeekBar lives inside the hovered branch, so its polling loop starts when hovering
            // begins and is cancelled when the pointer leaves.
            PipSeekBar(container, state)
            PlayerVolumeControl({})
        }
        } // if (hovered)
        // Segment skip button.
        SkipSegmentButton(
            container,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 72.dp),
        )
        // Visible resize grip at the bottom-right corner with its own diagonal hover cursor.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .size(18.dp)
                .pointerHoverIcon(PointerIcon(Cursor(Cursor.SE_RESIZE_CURSOR)))
                .screenDrag(onResize)
                .testTag("pip_resize"),
        )
    }
}

/**
 * Reports the system-screen pointer (start, now) while the button is held. It is measured in
 * screen rather than local coordinates, so moving the window underneath the pointer does not
 * cause it to chase itself.
 */
private fun Modifier.screenDrag(onDrag: (PipScreenPointer, PipScreenPointer) -> Unit): Modifier =
    pointerInput(Unit) {
        // Each gesture consumes its first down, so the press does not reach the video or other
        // handlers, then reads the screen start point once for the whole drag.
        awaitEachGesture {
            awaitFirstDown().consume()
            // If the system pointer cannot be read here, start stays null and nothing is reported
            // for this gesture, though events are still consumed until release.
            val start = PipDrag.systemPointer()
            var last: PipScreenPointer? = null
            while (true) {
                val event = awaitPointerEvent()
                event.changes.forEach { it.consume() }
                val now = PipDrag.systemPointer()
                // Comparing with the last reported point skips events where the screen pointer has
                // not moved, so onDrag fires only on real movement; the start point stays fixed,
                // so the callback always gets the total offset from the press.
                if (start != null && now != null && now != last) {
                    onDrag(start, now)
                    last = now
                }
                // The loop ends once no pointer in the event is still pressed, which ends the
                // gesture.
                if (event.changes.none { it.pressed }) break
            }
        }
    }

/**
 * Dragging past the touch slop moves the window; two clicks without movement within the
 * double-tap timeout call [onDoubleClick].
 */
private fun Modifier.moveAndDoubleClick(
    onMove: (PipScreenPointer, PipScreenPointer) -> Unit,
    onDoubleClick: () -> Unit,
): Modifier = pointerInput(Unit) {
    // lastClick sits outside awaitEachGesture, so it survives from one gesture to the next; 0
    // means no first click is pending.
    var lastClick = 0L
    awaitEachGesture {
        val down = awaitFirstDown()
        down.consume()
        val startScreen = PipDrag.systemPointer()
        val startPosition = down.position
        var moved = false
        var last: PipScreenPointer? = null
        while (true) {
            val event = awaitPointerEvent()
            event.changes.forEach { it.consume() }
            // Slop is checked only for the first change and in local coordinates; once moved is
            // true it never resets, so the window moving under the pointer afterwards cannot turn
            // the gesture back into a click.
            val change = event.changes.firstOrNull()
            if (!moved && change != null) {
                val distance = (change.position - startPosition).getDistance()
                if (distance > viewConfiguration.touchSlop) moved = true
            }
            // The screen pointer is read on every event, but onMove is only called after the slop
            // is passed and when the point differs from the last one sent.
            val now = PipDrag.systemPointer()
            if (moved && startScreen != null && now != null && now != last) {
                onMove(startScreen, now)
                last = now
            }
            if (event.changes.none { it.pressed }) break
        }
        // Only gestures that never passed the slop count as clicks; a drag leaves lastClick
        // unchanged.
        if (!moved) {
            val now = down.uptimeMillis
            // With a timeout of 300 ms, a click down at 1000 ms stores 1000; a second at 1200 ms
            // gives 200 ≤ 300 and calls onDoubleClick, while a second at 1400 ms gives 400 and
            // becomes the new first click.
            if (now - lastClick <= viewConfiguration.doubleTapTimeoutMillis) {
                // Clearing lastClick makes a third quick click start a new pair instead of pairing
                // with the second.
                lastClick = 0L
                onDoubleClick()
            } else {
                lastClick = now
            }
        }
    }
}

/** PiP seek strip: [TvSeekBar] fed by polling the player position every 250 ms. */
@Composable
private fun PipSeekBar(container: AppContainer, state: PlaybackState) {
    // The first value is read synchronously, so the bar shows the current position on its first
    // frame before the loop runs.
    var position by remember {
        mutableDoubleStateOf(container.player.currentPosition())
    }
    // Runs for as long as the seek bar is composed, reading the position four times a second; each
    // write recomposes the bar.
    LaunchedEffect(Unit) {
        while (true) {
            position = container.player.currentPosition()
            delay(250)
        }
    }
    val segments by container.skips.segments.collectAsState()
    // Remembering onSeek per container keeps one lambda instance across the frequent position
    // recompositions.
    TvSeekBar(
        state,
        position,
        {},
        segments = segments,
        onSeek = remember(container) { { s: Double -> container.player.seek(s) } },
    )
}
