package com.melderia.ui.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen

/**
 * Classic-mode window/nav state: the Room and Player windows and the Room
 * window's pane stack. Process-global.
 */
object ClassicWindows {
    var playerOpen by mutableStateOf(false)
    var roomHidden by mutableStateOf(false)

    /** Raise the Player window; set by the host. */
    var raisePlayer: () -> Unit = {}

    /** Raise the Room window; set by the host. */
    var raiseRoom: () -> Unit = {}

    var showMoreSettings by mutableStateOf(false)

    internal var videoAfterJoin: String? = null

    /** Pane stack behind [nav]; Room is its root. */
    private val paneStack = mutableStateListOf<Screen>(Screen.Room)

    /**
     * Navigator works on paneStack; Room is its root, so popTo(Room) always has a target.
     */
    val nav = Navigator(paneStack)

    /** Show the Player window and raise it. */
    fun showPlayer() {
        playerOpen = true
        // A no-op until the host assigns raisePlayer.
        raisePlayer()
    }

    /** Show the Room window and raise it. */
    fun showRoom() {
        roomHidden = false
        raiseRoom()
    }

    /**
     * The Room window's close. Without [closeTogether] and with the Player open,
     * the Room is only hidden and false is returned; otherwise returns true and
     * the caller closes.
     */
    fun closeRoom(closeTogether: Boolean): Boolean {
        // While the Player is open, the Room is only hidden, so one window stays open.
        if (!closeTogether && playerOpen) {
            roomHidden = true
            return false
        }
        return true
    }

    /**
     * The Player window's close. Without [closeTogether] and with the Room shown,
     * the Player is only closed and false is returned; otherwise returns true and
     * the caller closes.
     */
    fun closePlayer(closeTogether: Boolean): Boolean {
        // Mirrors closeRoom: while the Room is shown, only the Player closes.
        if (!closeTogether && !roomHidden) {
            playerOpen = false
            return false
        }
        return true
    }

    /**
     * Open a main-surface destination. Player shows the Player window; Room and
     * SyncplayConnect pop back to Room; everything else is pushed as a pane and
     * the Room window raised.
     */
    fun open(screen: Screen) {
        when (screen) {
            Screen.Player -> showPlayer()
            // SyncplayConnect pushes no pane; it returns to the Room root.
            Screen.Room, Screen.SyncplayConnect -> nav.popTo(Screen.Room)
            else -> {
                nav.push(screen)
                raiseRoom()
            }
        }
    }

    /** Pop a main-surface pane; false when there is nothing to pop. */
    fun back(): Boolean = nav.canGoBack && run { nav.back(); true }

    /** Raise the Room window and request focus for its chat composer. */
    fun focusChat() {
        raiseRoom()
        // Incremented rather than set, so every request is a new value, even when repeated.
        DesktopRoomPanel.chatFocusRequests++
    }
}
