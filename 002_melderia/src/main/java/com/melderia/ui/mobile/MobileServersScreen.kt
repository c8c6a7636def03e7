/*
 * Lists the signed-in media servers from the `container.servers` flow, each with a "Forget"
 * action, followed by a Jellyfin sign-in section and a Plex sign-in section. Each section reads
 * and writes the fields of its own login model from `ui.shared`, and that model does the network
 * work. A new or forgotten server shows up here through the collected flow.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.ui.nav.Navigator
import com.melderia.ui.shared.rememberJellyfinLoginModel
import com.melderia.ui.shared.rememberPlexLoginModel
import com.melderia.ui.shared.signOutOfServer
import com.melderia.ui.nav.Screen
import com.melderia.ui.theme.AppColors

/** Media servers: the signed-in ones with "Forget", and sign-in to a Jellyfin or a Plex server. */
@Composable
fun MobileServersScreen(container: AppContainer, nav: Navigator) {
    // Collected with the lifecycle, so a sign-in or a "Forget" from the sections below redraws the
    // list.
    val servers by container.servers.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().testTag("servers")) {
        MobileTopBar("Media servers", nav) {
            // The Library shortcut appears only once at least one server is signed in.
            if (servers.isNotEmpty()) TextButton({ nav.push(Screen.Library()) }, Modifier.testTag("servers_library")) { Text("Library") }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            if (servers.isEmpty()) Text("No server yet: sign in below.", color = AppColors.textDim)
            servers.forEach { s ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("server_row")) {
                    // Only the kind "plex" is labelled Plex, and any other kind is shown as
                    // Jellyfin.
                    Text("${if (s.kind == "plex") "Plex" else "Jellyfin"} · ${s.displayName}", Modifier.weight(1f))
                    // Called directly from the click with the server's key. The row then leaves
                    // the list when the `servers` flow drops that server.
                    TextButton(onClick = { signOutOfServer(container, s.key) }, modifier = Modifier.testTag("server_forget")) {
                        Text("Forget", color = AppColors.error)
                    }
                }
            }
            // Both sign-in sections show whether or not any servers exist, so another server can
            // always be added.
            JellyfinSignIn(container)
            PlexSignIn(container)
        }
    }
}

@Composable
private fun JellyfinSignIn(container: AppContainer) {
    // All fields shown below belong to this model, and edits in the text fields write straight
    // back to it.
    val model = rememberJellyfinLoginModel(container)
    Text("Jellyfin", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
    // Found servers become one-tap buttons that fill in the address field and nothing else.
    if (model.found.isNotEmpty()) Row {
        model.found.forEach { s -> TextButton(onClick = { model.url = s.address }) { Text("${s.name} (${s.address})") } }
    }
    OutlinedTextField(model.url, { model.url = it }, Modifier.fillMaxWidth().testTag("jellyfin_url"),
        label = { Text("Server address") }, placeholder = { Text("http://192.168.1.10:8096") }, singleLine = true)
    Row {
        OutlinedTextField(model.user, { model.user = it }, Modifier.weight(1f).padding(end = 8.dp).testTag("jellyfin_user"),
            label = { Text("User name") }, singleLine = true)
        OutlinedTextField(model.password, { model.password = it }, Modifier.weight(1f).testTag("jellyfin_password"),
            label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
    }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
        // Enabled only with a non-blank address and no sign-in running. User name and password may
        // be blank.
        Button(onClick = model::signIn, enabled = !model.busy && model.url.isNotBlank(), modifier = Modifier.testTag("jellyfin_sign_in")) {
            Text("Sign in")
        }
        // Needs only an address and is not held back while `busy`.
        OutlinedButton(onClick = model::startQuickConnect, enabled = model.url.isNotBlank(),
            modifier = Modifier.padding(start = 8.dp).testTag("jellyfin_quick_connect")) { Text("Quick Connect") }
    }
    // The code appears once the model has one and stays until the model clears it.
    model.quickCode?.let {
        Text("Enter code $it in Quick Connect in another signed-in Jellyfin app", modifier = Modifier.testTag("jellyfin_quick_code"))
    }
    model.error?.let { Text(it, color = AppColors.error, modifier = Modifier.testTag("jellyfin_error")) }
    // Falls back to the server URL when the server's name is blank.
    model.signedIn?.let { Text("Signed in to ${it.serverName.ifBlank { it.serverUrl }} as ${it.userName}", color = AppColors.ready) }
}

@Composable
private fun PlexSignIn(container: AppContainer) {
    // This model holds the link code, the last error and the servers added by the Plex sign-in.
    val model = rememberPlexLoginModel(container)
    Text("Plex", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
    // Starts the link sign-in, and the code to enter appears below once the model has it.
    OutlinedButton(onClick = { model.start() }, modifier = Modifier.testTag("plex_sign_in")) { Text("Sign in with Plex") }
    model.code?.let { Text("Enter code $it at plex.tv/link", modifier = Modifier.testTag("plex_code")) }
    model.error?.let { Text(it, color = AppColors.error) }
    // Names are joined with ", ", the default `joinToString` separator.
    if (model.added.isNotEmpty()) Text("Added ${model.added.joinToString { it.serverName }}", color = AppColors.ready)
}
