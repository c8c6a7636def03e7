/*
 * Builds the desktop room panel: a header with the room name and connection line, a tab row, and
 * the people, MAL, playlist or chat tab below it. DesktopRoomPanel collects the sync room view
 * once and passes the State or its value down, so PeopleTab and ChatTab read the latest room. The
 * selected tab is written to DesktopRoomPanel.showsPlaylist. A change in its chatFocusRequests
 * count moves to the chat tab, and ChatTab focuses the input on the same count. Links opened
 * inside the panel go to container.openUrl through a provided UriHandler. The playlist tab puts a
 * link field above DesktopPlaylistPanel.
 */
package com.melderia.ui.mobile

import com.melderia.data.SavedRoom
import com.melderia.sync.RoomSkip
import com.melderia.ui.shared.ROOM_SKIP_TITLE
import com.melderia.ui.shared.roomSkipSubtitle
import com.melderia.ui.shared.connectionStatusLine
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.saveRoomPassword
import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.ManagedRooms
import com.melderia.syncplay.RoomState
import com.melderia.syncplay.RoomUser
import com.melderia.syncplay.SyncplayEvent
import com.melderia.ui.theme.AppColors
import com.melderia.data.VoiceTalkMode
import com.melderia.voice.VoiceUiState
import com.melderia.voice.micControlDescription
import com.melderia.voice.micControlLabel
import com.melderia.voice.micControlLive
import com.melderia.voice.voiceBanner
import com.melderia.voice.voiceMembershipDescription
import com.melderia.voice.readyControlDescription
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The room panel: tabs for the people (ready toggle, managed room), the room's playlist and the
 * chat; [onClose] adds a close button.
 */
@Composable
fun DesktopRoomPanel(container: AppContainer, modifier: Modifier = Modifier, onClose: (() -> Unit)? = null) {
    // The State itself is kept as well as its value, because PeopleTab and ChatTab take the State.
    val roomState = container.sync.roomView.collectAsStateWithLifecycle()
    val room = roomState.value
    var tab by remember { mutableStateOf(RoomPanelTab.ROOM) }
    // Keyed on tab, so showsPlaylist is true only while the playlist tab is the selected one.
    LaunchedEffect(tab) { DesktopRoomPanel.showsPlaylist = tab == RoomPanelTab.PLAYLIST }
    // Runs again each time the count changes. The > 0 check keeps the starting count of 0 from
    // opening the chat tab.
    LaunchedEffect(DesktopRoomPanel.chatFocusRequests) { if (DesktopRoomPanel.chatFocusRequests > 0) tab = RoomPanelTab.CHAT }
    // Remembered per container, so the same UriHandler is provided across recompositions.
    val uriHandler = remember(container) { object : UriHandler { override fun openUri(uri: String) = container.openUrl(uri) } }
    CompositionLocalProvider(LocalUriHandler provides uriHandler) {
        Column(modifier.padding(horizontal = 12.dp).testTag("room_panel")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        if (room.room.isEmpty()) "Not in a room" else "Room: ${ManagedRooms.label(room.room)}",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The status line turns red whenever the room reports an error.
                    Text(roomStatusText(room, container.sync.server), color = if (room.error != null) AppColors.error else AppColors.textDim,
                        style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("room_status"))
                }
                if (onClose != null) {
                    IconButton(onClick = onClose, content = DesktopRoomPanelContent.closeIcon)
                }
            }
            // The MAL tab is listed only when the MAL client is configured.
            val tabs = RoomPanelTab.entries.filter { it != RoomPanelTab.MAL || container.mal.client.configured }
            TabRow(tabs.indexOf(tab), containerColor = Color.Transparent) {
                tabs.forEach { t ->
                    Tab(tab == t, onClick = { tab = t }, text = { Text(t.label) }, modifier = Modifier.testTag("room_tab_${t.name.lowercase()}"))
                }
            }
            when (tab) {
                RoomPanelTab.ROOM -> PeopleTab(container, roomState)
                RoomPanelTab.MAL -> MalRoomTab(container)
                RoomPanelTab.PLAYLIST -> PlaylistTab(container, room)
                RoomPanelTab.CHAT -> ChatTab(container, roomState)
            }
        }
    }
}

/**
 * Connected gives, for example, "Connected to host · encrypted", depending on room.tls. Any other
 * status uses connectionStatusLine, and "Disconnected" when that gives null.
 */
private fun roomStatusText(room: RoomState, server: String?): String =
    if (room.status == ConnectionStatus.CONNECTED) "Connected to $server" + if (room.tls) " · encrypted" else " · not encrypted"
    else connectionStatusLine(room.status, room.error) ?: "Disconnected"

@Composable
private fun PeopleTab(container: AppContainer, roomState: State<RoomState>) {
    val room = roomState.value
    val scope = rememberCoroutineScope()
    val settingsState = container.settings.collectAsStateWithLifecycle()
    val blockedState = container.sync.blocked.collectAsStateWithLifecycle()
    val voiceUi = container.voice.ui.collectAsStateWithLifecycle()
    val details = remember { mutableStateOf(false) }
    // Before the server lists this user, a RoomUser built from the room's username stands in, so
    // the switch and the user list still have one.
    val me = room.me ?: RoomUser(room.username)
    Column(Modifier.padding(top = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("I'm ready", Modifier.weight(1f))
            // Only isReady == true counts as on, so null shows as not ready. The switch is
            // disabled unless connected.
            Switch(
                checked = me.isReady == true,
                onCheckedChange = { container.sync.setReady(it) },
                enabled = room.status == ConnectionStatus.CONNECTED,
                modifier = Modifier.testTag("room_ready").semantics { contentDescription = readyControlDescription(me.isReady == true) },
            )
        }
        VoiceRow(container, voiceUi.value)
        // The managed-room and skip rows appear only while connected.
        if (room.status == ConnectionStatus.CONNECTED) ManagedRoomRow(container, room)
        if (room.status == ConnectionStatus.CONNECTED) RoomSkipRow(container, room, settingsState.value.savedRooms)
        Row {
            // Without a known server nothing is saved or posted. The "Saved" note is posted right
            // away, not after saveCurrentRoom finishes.
            TextButton(onClick = {
                val server = container.sync.server ?: return@TextButton
                scope.launch { saveCurrentRoom(container, server, "", roomState) }
                container.sync.postLocal("Saved ${ManagedRooms.label(room.room)}")
            }, enabled = room.status == ConnectionStatus.CONNECTED, modifier = Modifier.testTag("room_save")) { Text("Save this room") }
            // Leave stays enabled while sync is active, even if not connected yet.
            TextButton(onClick = { container.sync.disconnect() }, enabled = container.sync.isActive(),
                modifier = Modifier.testTag("room_leave")) { Text("Leave") }
        }
        RelayRow(container)
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            roomUsersListItems(room.users, container, me, voiceUi, roomState, settingsState, blockedState, details)
        }
    }
}

/** The room's say on skipping openings and endings; on a plain server it is kept with the saved room. */
@Composable
private fun RoomSkipRow(container: AppContainer, room: RoomState, saved: List<SavedRoom>) {
    // roomKey can be null. RoomSkip.of works out the switch state from the room, that key and the
    // saved rooms.
    val key = container.sync.roomKey(room.room)
    val skip = RoomSkip.of(room, key, saved)
    val scope = rememberCoroutineScope()
    // A change is stored only when a saved room with this key exists. Otherwise toggling changes
    // nothing here.
    SettingSwitch(ROOM_SKIP_TITLE, roomSkipSubtitle(skip), skip.on, "room_skip") { on ->
        saved.firstOrNull { it.key == key }?.let { scope.launch { container.settingsStore.saveRoom(it.copy(autoSkip = on)) } }
    }
}

/** Voice: its status line, then Join or Leave voice and the mic (Ctrl+M; held in push-to-talk). */
@Composable
private fun VoiceRow(container: AppContainer, ui: VoiceUiState) {
    // The status line is drawn only when voiceBanner returns text.
    voiceBanner(ui)?.let {
        Text(it, color = AppColors.textDim, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("voice_status"))
    }
    // When the membership button is hidden, neither join or leave nor the mic is shown.
    if (!ui.showVoiceMembershipButton) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { if (ui.voiceMembershipIsLeave) container.voice.leave() else container.voice.join() },
            modifier = Modifier.testTag("voice_join")) { Text(ui.voiceMembershipDescription()) }
        // In push-to-talk the mic is a text with raw pointer handling: each gesture sets the hold
        // on press and clears it on release.
        if (ui.showMicButton && ui.talkMode == VoiceTalkMode.PUSH_TO_TALK) {
            Text(ui.micControlLabel(), Modifier.padding(8.dp).testTag("voice_mic").semantics { contentDescription = ui.micControlDescription(true) }.pointerInput(Unit) {
                awaitEachGesture {
                    awaitFirstDown()
                    container.voice.setPushToTalkHeld(true)
                    // Returns on a release or a cancelled pointer, so a cancelled press ends the
                    // hold too.
                    waitForUpOrCancellation()
                    container.voice.setPushToTalkHeld(false)
                }
            }, color = if (ui.micLive) AppColors.ready else AppColors.accent)
        } else if (ui.showMicButton) {
            // Outside push-to-talk the mic is a toggle button, and its colour follows
            // micControlLive() instead of ui.micLive.
            TextButton(onClick = container.voice::toggleMic, modifier = Modifier.testTag("voice_mic").semantics { contentDescription = ui.micControlDescription(true) }) {
                Text(ui.micControlLabel(), color = if (ui.micControlLive()) AppColors.ready else AppColors.accent)
            }
        }
    }
}

/** The relayed file playing or being saved: how far it came, and "Save a copy" (again to stop). */
@Composable
private fun RelayRow(container: AppContainer) {
    // The row is omitted when there is no relay, or when rememberRelaySave returns null.
    val status = container.relay?.status?.collectAsStateWithLifecycle()?.value ?: return
    val save = rememberRelaySave(container) ?: return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(status.text, Modifier.weight(1f).testTag("relay_status"), color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
        // The button's interaction callback has nothing to do here.
        RelaySaveButton(save, onInteract = {}, tint = AppColors.text)
    }
}

/** Managed rooms: operators lead; others can become one with the room's password or make one. */
@Composable
private fun ManagedRoomRow(container: AppContainer, room: RoomState) {
    val scope = rememberCoroutineScope()
    val client = container.sync.client ?: return
    if (ManagedRooms.isManaged(room.room)) {
        // A room user who does not follow operators is treated as an operator and sees only this
        // note.
        if (!room.followsOperators) {
            Text("You're an operator of this managed room", color = AppColors.ready, style = MaterialTheme.typography.bodySmall)
            return
        }
        Text("Managed room: the operators lead playback", color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
        var password by remember { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(password, { password = it }, Modifier.weight(1f).testTag("operator_password"),
                label = { Text("Operator password") }, singleLine = true)
            // Needs a room key; with none, the click does nothing. The password is trimmed before
            // use and before saving.
            TextButton(onClick = {
                val pw = password.trim()
                val key = container.sync.roomKey(room.room) ?: return@TextButton
                scope.launch {
                    // The reply is awaited in a coroutine started before identifyAsOperator is
                    // called. It takes the first OperatorAuth event for this username. If none
                    // ever arrives, the coroutine waits until the scope ends.
                    val answer = container.sync.events.first { it is SyncplayEvent.OperatorAuth && it.user == room.username }
                    // The cast holds because the predicate above accepts only OperatorAuth events.
                    // The password is saved only on success.
                    if ((answer as SyncplayEvent.OperatorAuth).success) container.saveRoomPassword(key, pw)
                }
                client.identifyAsOperator(pw)
            }, enabled = password.isNotBlank()) { Text("Become operator") }
        }
    } else {
        // Asks the server to make a managed room from the current room name.
        TextButton(onClick = { client.createManagedRoom(room.room) }, modifier = Modifier.testTag("room_make_managed")) {
            Text("Make a managed room")
        }
    }
}

@Composable
private fun PlaylistTab(container: AppContainer, room: RoomState) {
    var links by remember { mutableStateOf("") }
    Column(Modifier.padding(top = 8.dp)) {
        OutlinedTextField(
            links, { links = it },
            Modifier.fillMaxWidth().testTag("room_add_links").onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown || e.key != Key.Enter) return@onPreviewKeyEvent false
                // Splits on single spaces and drops empty pieces. For example, "a  b " gives a and
                // b.
                val added = links.split(' ').map { it.trim() }.filter { it.isNotEmpty() }
                // The count of links given and the result of adding them to the shared playlist
                // both go to reportAdded.
                if (added.isNotEmpty()) container.playlist.reportAdded(added.size, container.playlist.shared.add(added))
                // The field is cleared on every Enter, even with nothing to add, and returning
                // true keeps Enter from reaching the field.
                links = ""
                true
            },
            placeholder = DesktopRoomPanelContent.linkPlaceholder,
            singleLine = true,
        )
        DesktopPlaylistPanel(container, room, Modifier.weight(1f))
    }
}

@Composable
private fun ChatTab(container: AppContainer, roomState: State<RoomState>) {
    val messages by container.sync.messages.collectAsStateWithLifecycle()
    val list = rememberLazyListState()
    // Each change in message count jumps to the newest message.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) list.scrollToItem(messages.lastIndex) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(DesktopRoomPanel.chatFocusRequests) {
        // requestFocus throws when the requester is not attached yet, and runCatching drops that.
        if (DesktopRoomPanel.chatFocusRequests > 0) runCatching { focus.requestFocus() }
    }
    var text by remember { mutableStateOf("") }
    Column(Modifier.padding(top = 8.dp)) {
        // One read serves the count and the lines, so the count is never newer than the list.
        val shown = messages
        // Built from the same snapshot as the count, so item indices stay within the list shown.
        val item = DesktopChatItem(shown, container, roomState)
        LazyColumn(Modifier.fillMaxWidth().weight(1f).testTag("chat_list"), state = list) {
            items(shown.size) { i -> item.invoke(this, i) }
        }
        OutlinedTextField(
            text, { text = it },
            Modifier.fillMaxWidth().focusRequester(focus).testTag("chat_input").onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown || e.key != Key.Enter) return@onPreviewKeyEvent false
                // Only non-blank text is sent, trimmed, but the field is cleared on every Enter.
                // The field is enabled only when connected, while the placeholder follows
                // isActive.
                if (text.isNotBlank()) container.sync.sendChat(text.trim())
                text = ""
                true
            },
            placeholder = { Text(if (container.sync.isActive()) "Message the room" else "Join a room to chat") },
            singleLine = true,
            enabled = roomState.value.status == ConnectionStatus.CONNECTED,
        )
    }
}
