package com.melderia.ui.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** What the desktop window's room panel shows; read and set from the window's handlers. */
object DesktopRoomPanel {
    /** The panel shows the room's playlist (files dropped then join it instead of playing). */
    var showsPlaylist by mutableStateOf(false)

    /** Counts requests to put the cursor in the chat box. */
    var chatFocusRequests by mutableIntStateOf(0)

    fun focusChat() {
        chatFocusRequests++
    }
}
