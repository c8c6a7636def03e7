/*
 * Saves the current room as a bookmarked entry built from the server string and the client config.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.State
import com.melderia.AppContainer
import com.melderia.data.SavedRoom
import com.melderia.syncplay.RoomState

internal suspend fun saveCurrentRoom(
    container: AppContainer,
    server: String,
    label: String,
    roomState: State<RoomState>,
) {
    // Without an active client nothing is saved.
    val config = container.sync.client?.config ?: return
    // server is "host:port"; without a usable port the configured one is kept
    val host = server.substringBeforeLast(':')
    // For "h:8999" the port is 8999; with no colon, both substrings return the whole string, so
    // config.port applies.
    val port = server.substringAfterLast(':').toIntOrNull() ?: config.port
    // A null password is stored as an empty string.
    container.settingsStore.saveRoom(
        SavedRoom(
            host = host,
            port = port,
            useTls = config.useTls,
            username = config.username,
            room = roomState.value.room,
            password = config.password ?: "",
            saved = true,
            label = label,
            lastUsedMillis = System.currentTimeMillis(),
        ),
    )
}
