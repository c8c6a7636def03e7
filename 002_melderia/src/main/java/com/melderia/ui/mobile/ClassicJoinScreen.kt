/*
 * Draws the classic-mode join form and starts the join. Every field except the video path writes
 * straight into the shared SyncplayConnectModel; the video path lives in a state the caller owns.
 * classicJoin copies that path into ClassicWindows before it asks the model to join. The Auto-join
 * box reads the saved settings and writes through an action. A single line at the bottom shows the
 * model's form error or, failing that, the room's connection status.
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.ui.shared.SyncplayConnectModel
import com.melderia.ui.shared.connectionStatusLine
import com.melderia.ui.theme.AppColors
import kotlinx.coroutines.launch

/** Classic mode's Join: joins with [model]'s form; the typed video plays once joined ([ClassicWindows.videoAfterJoin]). */
internal fun classicJoin(model: SyncplayConnectModel, videoState: MutableState<String>) {
    // The text is trimmed and blank text becomes null, so a field holding only spaces plays
    // nothing; the value is stored before model.join() is called.
    ClassicWindows.videoAfterJoin = videoState.value.trim().ifEmpty { null }
    model.join()
}

/**
 * Classic mode's join screen, as Syncplay's: server, name, room, a video to play once joined and
 * Auto-join at start; "More settings" shows the server password and TLS.
 */
@Composable
fun ClassicJoinScreen(container: AppContainer, model: SyncplayConnectModel, video: MutableState<String>) {
    // The room view feeds only the status line at the bottom.
    val room by container.sync.roomView.collectAsStateWithLifecycle()
    val settings by container.settings.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).testTag("classic_join"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Join a Syncplay room", style = MaterialTheme.typography.titleLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(model.host, { model.host = it }, Modifier.weight(1f), label = { Text("Server") }, singleLine = true)
            OutlinedTextField(model.port, { model.port = it }, Modifier.width(100.dp), label = { Text("Port") }, singleLine = true)
        }
        OutlinedTextField(model.username, { model.username = it }, Modifier.fillMaxWidth(), label = { Text("Your name") }, singleLine = true)
        OutlinedTextField(model.room, { model.room = it }, Modifier.fillMaxWidth(), label = { Text("Room") }, singleLine = true)
        OutlinedTextField(video.value, { video.value = it }, Modifier.fillMaxWidth(), label = { Text("Video to play once joined (optional)") }, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The box shows settings.autoConnect, not a local flag, so a click changes it only
            // once the action has saved and the settings flow has sent the new value.
            Checkbox(settings.autoConnect, { on -> scope.launch { SetAutoConnectAction(container, on).run() } })
            Text("Auto-join at start")
        }
        // Password and TLS stay hidden until More settings is pressed; the flag lives in
        // ClassicWindows rather than in this composable.
        if (ClassicWindows.showMoreSettings) {
            OutlinedTextField(model.password, { model.password = it }, Modifier.fillMaxWidth(),
                label = { Text("Server password (if it has one)") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(model.useTls, { model.useTls = it })
                Text("Encrypted connection (TLS)")
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = ClassicJoinButtonAction(model, video)) { Text("Join") }
            TextButton(onClick = { ClassicWindows.showMoreSettings = !ClassicWindows.showMoreSettings }) {
                Text(if (ClassicWindows.showMoreSettings) "Fewer settings" else "More settings")
            }
        }
        (model.formError ?: connectionStatusLine(room.status, room.error))?.let {
            // A form error wins over the connection line. Red is used when either the form or the
            // room has an error, so a form error shown while the room has none is still red; a
            // plain status line is dim.
            Text(it, color = if (model.formError != null || room.error != null) AppColors.error else AppColors.textDim)
        }
    }
}
