package com.melderia.ui.shared

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melderia.AppContainer
import com.melderia.data.SavedRoom
import com.melderia.data.SyncplayProfile
import com.melderia.savedRoomPasswords
import com.melderia.sync.SYNCPLAY_PORTS
import com.melderia.sync.discoverSyncplayServers
import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.LanServer
import com.melderia.syncplay.ManagedRooms
import com.melderia.syncplay.SyncplayConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Syncplay join form: server, port, name, room, server password and TLS, filled from the
 * last profile; joining saves the profile and the room, and servers found on the LAN fill the
 * server and port.
 */
class SyncplayConnectModel(private val container: AppContainer) {
    private val last = container.settings.value.syncplay
    var host by mutableStateOf(last.host)
    var port by mutableStateOf(last.port.toString())
    var username by mutableStateOf(last.username)
    var room by mutableStateOf(last.room)
    var password by mutableStateOf(last.password)
    var useTls by mutableStateOf(last.useTls)

    /** What is wrong with the form, or null. */
    var formError by mutableStateOf<String?>(null)
    var lanServers by mutableStateOf<List<LanServer>>(emptyList())
    var discovering by mutableStateOf(false)
        private set
    private var waiting: Job? = null

    /** Looks for Syncplay servers on the LAN on the known ports. */
    suspend fun discover() {
        discovering = true
        try {
            lanServers = discoverSyncplayServers(SYNCPLAY_PORTS)
        } finally {
            discovering = false
        }
    }

    fun pick(server: LanServer) {
        host = server.address
        port = server.port.toString()
        useTls = server.tls != null
    }

    fun fill(saved: SavedRoom) {
        host = saved.host
        port = saved.port.toString()
        username = saved.username
        room = saved.room
        password = saved.password
        useTls = saved.useTls
    }

    /** Joins a saved or recent room with its stored settings. */
    fun knownRoomJoin(room: SavedRoom, onConnected: () -> Unit) {
        fill(room)
        join(onConnected)
    }

    /**
     * Connects with the form, saves it as the profile and as a recent room, and runs [onConnected]
     * once the room is joined (on the UI thread). In a managed room a stored operator password
     * makes this client an operator again.
     */
    fun join(onConnected: () -> Unit = {}) {
        val p = port.trim().toIntOrNull()
        formError = when {
            host.isBlank() -> "Enter the server's address"
            p == null || p !in 1..65535 -> "The port is a number from 1 to 65535"
            username.isBlank() -> "Enter your name"
            room.isBlank() -> "Enter a room"
            else -> null
        }
        if (formError != null || p == null) return
        val profile = SyncplayProfile(host.trim(), p, username.trim(), room.trim(), password, useTls)
        val saved = SavedRoom.of(profile, System.currentTimeMillis())
        container.scope.launch {
            container.settingsStore.saveSyncplay(profile)
            container.settingsStore.saveRoom(saved)
        }
        val sync = container.sync
        sync.connect(
            SyncplayConfig(profile.host, profile.port, profile.username, profile.room, profile.password.ifEmpty { null }, profile.useTls),
        )
        val client = sync.client
        waiting?.cancel()
        waiting = container.scope.launch {
            val s = sync.room.first { it.status == ConnectionStatus.CONNECTED || sync.client !== client }
            if (s.status != ConnectionStatus.CONNECTED || sync.client !== client) return@launch
            if (ManagedRooms.isManaged(s.room)) {
                container.savedRoomPasswords()[saved.key]?.let { client?.identifyAsOperator(it) }
            }
            withContext(Dispatchers.Main) { onConnected() }
        }
    }

    /** Stops a join in flight or leaves the room. */
    fun cancel() {
        waiting?.cancel()
        container.sync.disconnect()
    }
}
