package com.melderia.ui.mobile

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * What the open player screen offers the window's key dispatcher: the control layer it owns.
 * The screen registers one in [DesktopPlayerInput.input] while it is shown.
 */
interface PlayerInput {
    /** Shows the controls and starts their hide timer again. */
    fun showControls()

    /** Hides the controls if shown, shows them otherwise. */
    fun toggleControls()
}

/** How long the player's controls stay up after the last input; the player screen sets it from the settings. */
internal var controlsHideMillis: Long = 3_000L

/** The height of the seek and volume tracks' touch area. */
internal val playerTrackTouchHeight: Dp = 24.dp

internal enum class VideoPrimaryClick { SingleClick, DoubleClick }

/** A press within [timeout] ms of the last single click (kept as [last], 0 for none) is the second of a double click. */
internal fun videoPrimaryClickAction(last: Long, now: Long, timeout: Long): VideoPrimaryClick =
    if (last != 0L && now - last <= timeout) VideoPrimaryClick.DoubleClick else VideoPrimaryClick.SingleClick

/** The volume bar of the window's player ([DesktopPlayerInput.volume]); nothing while it has none. */
@Composable
fun PlayerVolumeControl(onInteract: () -> Unit) {
    DesktopPlayerInput.volume?.let { PlayerVolumeBar(it, onInteract) }
}
