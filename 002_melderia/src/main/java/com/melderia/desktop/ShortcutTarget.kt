package com.melderia.desktop

import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.melderia.playback.PlaybackAction
import com.melderia.playback.playbackAction
import com.melderia.ui.mobile.PlayerInput

/** What a window's keyboard shortcuts act on. */
interface ShortcutTarget {
    val isFullscreen: Boolean
    fun setFullscreen(on: Boolean)

    /** Goes back one step; false when nothing took it. */
    fun back(): Boolean

    /** The open player screen's input, null while no player is shown. */
    val player: PlayerInput?

    /** Does [action]; false when it was not taken. */
    fun perform(action: PlaybackAction): Boolean
}

/**
 * The window's key dispatcher. Esc leaves fullscreen, else goes back; while a player is shown,
 * keys map to playback actions through [playbackAction] (F and F11 switch fullscreen, H the
 * controls). A held key repeats only the actions that repeat. Cmd chords are left to the OS.
 */
class ShortcutKeys(private val target: ShortcutTarget) {
    private val held = HashSet<Key>()

    fun onKeyEvent(event: KeyEvent): Boolean = when (event.type) {
        // A key typed into a focused text field (its window's input method is on then) is the field's alone.
        KeyEventType.KeyDown -> event.awtEventOrNull?.component?.inputMethodRequests == null &&
            onKeyDown(event.key, event.isShiftPressed, event.isCtrlPressed, event.isAltPressed, event.isMetaPressed)
        KeyEventType.KeyUp -> { held.remove(event.key); false }
        else -> false
    }

    fun onKeyDown(key: Key, shift: Boolean, ctrl: Boolean, alt: Boolean, meta: Boolean = false): Boolean {
        // A key-down for a key already held is the OS's auto-repeat.
        val repeat = !held.add(key)
        if (meta) return false
        if (key == Key.Escape && !shift && !ctrl && !alt) {
            if (repeat) return true
            if (target.isFullscreen) {
                target.setFullscreen(false)
                return true
            }
            return target.back()
        }
        val player = target.player ?: return false
        val action = playbackAction(key, shift, ctrl, alt) ?: return false
        if (repeat && !action.repeats) return true
        if (action.showsControls) player.showControls()
        return when (action) {
            PlaybackAction.Fullscreen -> { target.setFullscreen(!target.isFullscreen); true }
            PlaybackAction.ToggleControls -> { player.toggleControls(); true }
            else -> target.perform(action)
        }
    }
}
