/*
 * Keeps all of the panel's state in remembered holders and drives it from two places. The first is
 * an effect keyed on the playing file's URL, which rebuilds the default query from
 * container.onlineSubtitles and may search at once. The second is the search lambda, which the
 * text field's IME action and the Search button share. Searches, sign-in and sign-out run in the
 * composition's coroutine scope and report back only through these holders, chiefly error, so a
 * failure shows as a line of text. The result rows are drawn by a renderer built from the same
 * holders.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.media.subtitles.SubtitleSearchQuery
import com.melderia.media.subtitles.SubtitleSearchResult
import com.melderia.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * The player's online subtitles panel: a search box (the playing file's title to start with, the
 * language from the settings), OpenSubtitles sign-in and sign-out, and the results; a picked
 * one is downloaded, attached to the playing file and the panel closes.
 */
@Composable
internal fun OnlineSubtitlesPanel(container: AppContainer, onClose: () -> Unit, modifier: Modifier = Modifier) {
    val subs = container.onlineSubtitles
    val settings by container.settings.collectAsStateWithLifecycle()
    val nowPlaying by container.playlist.nowPlaying.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Searches copy this query with only the typed text swapped in, so the rest of what it carries
    // is kept. It stays null until the effect below has run, and search does nothing while it is
    // null.
    val base = remember { mutableStateOf<SubtitleSearchQuery?>(null) }
    val text = remember { mutableStateOf("") }
    val results = remember { mutableStateOf(emptyList<SubtitleSearchResult>()) }
    val searching = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val downloadingId = remember { mutableStateOf<String?>(null) }
    val showLogin = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Set before the coroutine starts, so the sign-in button is disabled on the next frame. It is
    // handed to signInOpenSubtitles together with the other holders.
    val busy = remember { mutableStateOf(false) }
    DesktopBackHandler(true, onClose)
    val search = {
        val query = base.value
        if (query != null && !searching.value) {
            searching.value = true
            error.value = null
            // runCatching turns any thrown error into the error line, or "Search failed" when the
            // error has no message. An empty but successful answer also sets a message, so a blank
            // list comes with a reason.
            scope.launch {
                runCatching { subs.search(query.copy(query = text.value.trim())) }
                    .onSuccess { results.value = it; if (it.isEmpty()) error.value = "No subtitles found" }
                    .onFailure { error.value = it.message ?: "Search failed" }
                // Cleared after either outcome, so a failed search leaves Search usable again.
                searching.value = false
            }
        }
    }
    // The playing file's query (title, season and episode, hash), searched at once.
    LaunchedEffect(nowPlaying?.url) {
        // Runs on first composition and again whenever the URL changes. Old results are cleared at
        // once so they never sit under a new file's title. The automatic search runs only when a
        // service is configured and the title is not blank.
        val query = subs.defaultQuery(nowPlaying)
        base.value = query
        text.value = query.query
        results.value = emptyList()
        if (subs.configured && query.query.isNotBlank()) search()
    }
    Surface(modifier.width(420.dp).fillMaxHeight(), shape = RoundedCornerShape(12.dp), color = AppColors.surface) {
        Column(Modifier.padding(16.dp).testTag("online_subtitles"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Online subtitles", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Close") }
            }
            if (!subs.configured) {
                Text("No subtitle service is set up: OpenSubtitles and Subdl need an API key.", color = AppColors.textDim)
                // return@Column ends the column's content here, so with no service only the header
                // and this notice are drawn.
                return@Column
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    label = { Text("Title (${settings.playback.onlineSubtitlesLanguage})") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { search() }),
                    modifier = Modifier.weight(1f).testTag("online_subtitles_query"),
                )
                TextButton(onClick = search, enabled = !searching.value, modifier = Modifier.testTag("online_subtitles_search")) { Text("Search") }
            }
            // The account is read from settings on each composition, so storing or clearing it
            // switches this row and hides or allows the login form.
            val account = settings.openSubtitlesAccount
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (account != null) "OpenSubtitles: ${account.userName ?: "signed in"}" else "OpenSubtitles: not signed in",
                    color = AppColors.textDim, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f),
                )
                if (account != null) {
                    TextButton(onClick = {
                        scope.launch { runCatching { signOutOpenSubtitles(subs) }.onFailure { error.value = it.message ?: "Sign-out failed" } }
                    }) { Text("Sign out") }
                } else {
                    // Toggles the login form; the form is drawn only while no account is stored.
                    TextButton(onClick = { showLogin.value = !showLogin.value }, modifier = Modifier.testTag("opensubtitles_sign_in")) { Text("Sign in") }
                }
            }
            if (account == null && showLogin.value) {
                OutlinedTextField(
                    value = username.value, onValueChange = { username.value = it }, label = { Text("User name") },
                    singleLine = true, modifier = Modifier.fillMaxWidth().testTag("opensubtitles_user"),
                )
                OutlinedTextField(
                    value = password.value, onValueChange = { password.value = it }, label = { Text("Password") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth().testTag("opensubtitles_password"),
                )
                // The button is enabled only with a non-blank user name, a non-empty password (not
                // trimmed) and no sign-in busy. error is cleared first so an old message does not
                // sit beside the new attempt.
                TextButton(
                    onClick = {
                        busy.value = true
                        error.value = null
                        scope.launch { signInOpenSubtitles(subs, username, password, busy, showLogin, error) }
                    },
                    enabled = !busy.value && username.value.isNotBlank() && password.value.isNotEmpty(),
                ) { Text("Sign in to OpenSubtitles") }
            }
            // One error line serves search, sign-in and sign-out, and the same holder is handed to
            // the result rows.
            error.value?.let { Text(it, color = AppColors.error, modifier = Modifier.testTag("online_subtitles_error")) }
            if (searching.value) CircularProgressIndicator(Modifier.size(24.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The renderer is rebuilt from the current results on every composition. items
                // passes each index, and row receives the item scope as this along with that
                // index.
                val row = OnlineSubtitlesItemContent(results.value, scope, subs, onClose, downloadingId, error)
                items(results.value.size) { row(this, it) }
            }
        }
    }
}
