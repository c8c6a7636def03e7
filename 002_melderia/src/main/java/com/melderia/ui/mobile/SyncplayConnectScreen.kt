/*
 * Builds the room-joining form from a model whose fields the text inputs read and write on every
 * keystroke, with the join, cancel and discovery actions also going through that model. The live
 * room view from container.sync decides which extra buttons appear and which status line is shown,
 * and the settings flow supplies the saved-room list. A successful join calls back into a lambda
 * that swaps this screen for the room screen on the navigator. Each saved-room row gets its own
 * coroutine scope for save, unsave and forget, while LAN discovery runs in the screen's scope.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.data.SavedRoom
import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.ManagedRooms
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen
import com.melderia.ui.shared.SyncplayConnectModel
import com.melderia.ui.shared.connectionStatusLine
import com.melderia.ui.shared.lanServerLabel
import com.melderia.ui.shared.rememberSyncplayConnectModel
import com.melderia.ui.shared.savedRoomLabel
import com.melderia.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * Joining a Syncplay room: the form, saved and recent rooms, and servers found on the LAN.
 * Once the room is joined the room screen replaces this one.
 */
@Composable
fun SyncplayConnectScreen(container: AppContainer, nav: Navigator) {
    val model = rememberSyncplayConnectModel(container)
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED; every new
    // room view recomposes the buttons and the status line below.
    val room by container.sync.roomView.collectAsStateWithLifecycle()
    val settings by container.settings.collectAsStateWithLifecycle()
    // Coroutines launched from this scope are cancelled when the screen leaves composition, which
    // also ends a running discovery.
    val scope = rememberCoroutineScope()
    // Pops this screen before pushing Room, so back from the room skips the form. Traced: [Home,
    // SyncplayConnect] becomes [Home] then [Home, Room]; in the opposite order Room would be
    // pushed and then popped straight away. remember(nav) keeps one lambda instance while the
    // navigator stays the same.
    val onConnected = remember(nav) { { nav.back(); nav.push(Screen.Room) } }
    Column(Modifier.fillMaxSize().testTag("syncplay_connect")) {
        MobileTopBar("Join a Syncplay room", nav)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(model.host, { model.host = it }, Modifier.weight(1f).testTag("connect_host"),
                    label = { Text("Server") }, singleLine = true)
                // The number keyboard is only a hint to the input method, so the port field still
                // holds free text as a String.
                OutlinedTextField(model.port, { model.port = it }, Modifier.width(120.dp).testTag("connect_port"),
                    label = { Text("Port") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(model.username, { model.username = it }, Modifier.weight(1f).testTag("connect_name"),
                    label = { Text("Your name") }, singleLine = true)
                OutlinedTextField(model.room, { model.room = it }, Modifier.weight(1f).testTag("connect_room"),
                    label = { Text("Room") }, singleLine = true)
            }
            // The transformation only masks what is drawn; model.password keeps the plain text.
            OutlinedTextField(model.password, { model.password = it }, Modifier.fillMaxWidth().testTag("connect_password"),
                label = { Text("Server password (if it has one)") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation())
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(model.useTls, { model.useTls = it }, Modifier.testTag("connect_tls"))
                Text("Encrypted connection (TLS)")
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Join is always enabled; the model gets onConnected to run once the join
                // succeeds.
                Button(onClick = { model.join(onConnected) }, modifier = Modifier.testTag("connect_join")) { Text("Join") }
                // Cancel is offered only while a connection is being made or remade, not when idle
                // or already connected.
                if (room.status == ConnectionStatus.CONNECTING || room.status == ConnectionStatus.RECONNECTING) {
                    OutlinedButton(onClick = model::cancel, modifier = Modifier.testTag("connect_cancel")) { Text("Cancel") }
                }
                if (room.status == ConnectionStatus.CONNECTED) {
                    // Already connected: this pushes Room without popping the form, so back from
                    // the room returns here.
                    OutlinedButton(onClick = { nav.push(Screen.Room) }) { Text("Back to ${ManagedRooms.label(room.room)}") }
                }
            }
            // A form error takes precedence over the connection line; when both are null no status
            // text is drawn.
            val status = model.formError ?: connectionStatusLine(room.status, room.error)
            if (status != null) {
                // Red when either error exists. Example: formError null and room.error set shows
                // the line from connectionStatusLine in the error colour.
                val bad = model.formError != null || room.error != null
                Text(status, color = if (bad) AppColors.error else AppColors.textDim, modifier = Modifier.testTag("connect_status"))
            }

            // The whole section, heading included, is left out when there are no saved or recent
            // rooms.
            if (settings.savedRooms.isNotEmpty()) {
                Text("Saved and recent rooms", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
                settings.savedRooms.forEach { r -> SavedRoomRow(container, model, r, onConnected) }
            }

            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 12.dp)) {
                Text("On your network", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // runCatching swallows any failure of the lookup so it does not escape the
                // launched coroutine. The button is disabled while a lookup runs, which keeps two
                // lookups from overlapping.
                TextButton(onClick = { scope.launch { runCatching { model.discover() } } }, enabled = !model.discovering) {
                    Text(if (model.discovering) "Looking…" else "Look again")
                }
            }
            // The empty message waits until no lookup is running, so it does not flash while
            // servers are still being looked for.
            if (model.lanServers.isEmpty() && !model.discovering) {
                Text("No Syncplay server found on this network", color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
            }
            // One button per found server; tapping it hands the server to model.pick.
            model.lanServers.forEach { s ->
                TextButton(onClick = { model.pick(s) }) {
                    Text(lanServerLabel(s))
                }
            }
        }
    }
}

/**
 * One row for a known room: its label, starred when saved, the user and address beneath, then
 * Join, Save or Unsave, and Forget.
 */
@Composable
private fun SavedRoomRow(container: AppContainer, model: SyncplayConnectModel, r: SavedRoom, onConnected: () -> Unit) {
    // A scope per row, so its save and forget coroutines are tied to this row's composition.
    val scope = rememberCoroutineScope()
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().testTag("saved_room")) {
        Column(Modifier.weight(1f)) {
            // The star separates rooms the user saved from ones that are only recent.
            Text((if (r.saved) "★ " else "") + savedRoomLabel(r))
            Text("${r.username} on ${r.host}:${r.port}", color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
        }
        // joinKnownRoomAction is called while composing and returns the click handler itself; it
        // is not run on the click.
        TextButton(onClick = joinKnownRoomAction(model, r, onConnected), modifier = Modifier.testTag("saved_room_join")) { Text("Join") }
        // Toggles the saved flag: a saved room is unsaved, and any other is saved under the label
        // it already has.
        TextButton(onClick = {
            scope.launch { if (r.saved) unsaveRoom(container, r) else saveRoomWithLabel(container, r, r.label) }
        }) { Text(if (r.saved) "Unsave" else "Save") }
        // Forget is drawn in the error colour to set it apart from the other two actions.
        TextButton(onClick = { scope.launch { forgetRoom(container, r) } }) { Text("Forget", color = AppColors.error) }
    }
}
