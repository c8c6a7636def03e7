package com.melderia.ui.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.melderia.AppContainer
import com.melderia.data.SavedRoom
import com.melderia.media.jellyfin.JellyfinSource
import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.LanServer
import com.melderia.syncplay.ManagedRooms
import com.melderia.syncplay.RoomState
import com.melderia.syncplay.ServerTlsFormat
import kotlinx.coroutines.launch

/** Remembers the syncplay discovery/join model and runs the LAN scan once on entry. */
@Composable
fun rememberSyncplayConnectModel(container: AppContainer): SyncplayConnectModel {
    val model = remember { SyncplayConnectModel(container) }
    // Keyed on the model, so the scan runs once per remembered model and not on every
    // recomposition; a failed scan is swallowed so it cannot tear down the composition.
    LaunchedEffect(model) { runCatching { model.discover() } }
    return model
}

/** Display label for a discovered local server — its TLS name plus its dial target,
 *  marked when it is TLS. */
fun lanServerLabel(server: LanServer): String {
    val host = ServerTlsFormat.urlHost(server.address)
    val dial = "$host:${server.port}"
    val tls = server.tls
    return if (tls != null) "${tls.name} ($dial) · TLS" else "YarmiplayServerTV at $dial"
}

/**
 * Up to 8 saved rooms on [server] (the part of the key before the last `/`), excluding
 * the [current] room.
 */
fun roomsOnServer(rooms: List<SavedRoom>, server: String?, current: String): List<SavedRoom> =
    if (server == null) emptyList()
    else rooms.filter { it.key.substringBeforeLast('/') == server && it.room != current }.take(8)

/** Human label for a saved room — the user's name for it, or the room name if unnamed. */
fun savedRoomLabel(room: SavedRoom): String = room.label.ifBlank { ManagedRooms.label(room.room) }

/**
 * The route line for the member info card when connected at home, naming the dialed host
 * and, if known, the host it was verified as; null otherwise.
 */
fun connectionRouteLine(room: RoomState): String? {
    val route = room.route ?: return null
    // Routes that are not at home produce no line.
    if (!route.atHome) return null
    val verified = route.verifiedAs
    return "Connected at home via ${route.dialed}" +
        if (verified != null) " · verified as $verified" else ""
}

/**
 * A transient connection-status caption for the member info card, or null when there's nothing
 * to show — a quiet line while a join is in flight or the bridge is reconnecting, and the error
 * once disconnected.
 */
fun connectionStatusLine(status: ConnectionStatus, error: String?): String? = when (status) {
    ConnectionStatus.CONNECTING -> "Connecting…"
    ConnectionStatus.RECONNECTING -> if (error != null) "Reconnecting: $error" else "Reconnecting…"
    ConnectionStatus.DISCONNECTED -> if (error != null) "Disconnected: $error" else null
    ConnectionStatus.CONNECTED -> null
}

/** Forget a server: log out of Jellyfin in the background and remove the saved server. */
fun signOutOfServer(container: AppContainer, key: String) {
    val source = container.serverFor(key) ?: return
    if (source is JellyfinSource) {
        // Logout runs on the container's scope rather than a composition scope, so it can finish
        // after this screen is gone; any failure is ignored.
        container.scope.launch { runCatching { container.jellyfinClient.logout(source.session) } }
    }
    // The server is removed without waiting for logout, but nothing is removed when no server is
    // found for the key.
    container.removeServer(key)
}

@Composable
fun rememberPlexLoginModel(container: AppContainer): PlexLoginModel {
    val scope = rememberCoroutineScope()
    val model = remember { PlexLoginModel(container, scope) }
    // Leaving composition calls cancel on the model.
    DisposableEffect(model) { onDispose { model.cancel() } }
    return model
}

@Composable
fun rememberJellyfinLoginModel(container: AppContainer): JellyfinLoginModel {
    val scope = rememberCoroutineScope()
    val model = remember { JellyfinLoginModel(container, scope) }
    LaunchedEffect(model) { model.discover() }
    // Any Quick Connect attempt is cancelled when this leaves composition.
    DisposableEffect(model) { onDispose { model.cancelQuickConnect() } }
    return model
}
