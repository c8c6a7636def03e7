package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melderia.AppContainer
import com.melderia.ui.nav.Navigator
import com.melderia.ui.theme.AppColors
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * AniList sign-in: "Sign in" on AniList's page in the browser, whose redirect the loopback page
 * hands back, with its progress and Cancel; or a token, or the address the browser ended on,
 * pasted in. On to the AniList screen once signed in.
 */
@Composable
fun MobileAniListLoginScreen(container: AppContainer, nav: Navigator) {
    val scope = rememberCoroutineScope()
    val uriHandler = remember(container) { object : UriHandler { override fun openUri(uri: String) = container.openUrl(uri) } }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    // Which part shows: null for the browser sign-in, "token" for the pasted token.
    val page = remember { mutableStateOf<String?>(null) }
    val token = remember { mutableStateOf("") }
    val job = remember { mutableStateOf<Job?>(null) }
    val client = container.anilist.client
    val waiting = busy.value || status.value != null
    Column(Modifier.fillMaxSize().testTag("anilist_login")) {
        MobileTopBar("AniList", nav)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).widthIn(max = 720.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Sign in to AniList", style = MaterialTheme.typography.titleMedium)
            Text("You sign in on AniList's own page; MeldeRia never sees your password. Your list updates go only to " +
                "AniList, and signing out deletes the token kept on this device.", color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
            if (!client.configured) Text("AniList isn't set up in this build", color = AppColors.error, modifier = Modifier.testTag("anilist_login_not_configured"))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(
                    onClick = {
                        err.value = null
                        status.value = "Sign in on AniList's page in your browser, then come back here."
                        // A wait still listening on the loopback port (Cancel only hides it) needs just the page again.
                        if (job.value?.isActive == true) container.openUrl(client.authorizeUrl())
                        else job.value = scope.launch { openLoginBrowser(scope, client, busy, err, status, container, nav, page, uriHandler) }
                    },
                    enabled = client.configured && !busy.value,
                    modifier = Modifier.testTag("anilist_login_sign_in"),
                ) { Text(if (waiting) "Open the page again" else "Sign in") }
                if (waiting && !busy.value) TextButton({ status.value = null }, Modifier.testTag("anilist_login_cancel")) { Text("Cancel") }
            }
            status.value?.let {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("anilist_login_status")) {
                    CircularProgressIndicator(Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(it)
                }
            }
            err.value?.let { Text(it, color = AppColors.error, modifier = Modifier.testTag("anilist_login_error")) }
            if (page.value == null) {
                TextButton({ page.value = "token" }, enabled = client.configured, modifier = Modifier.testTag("anilist_login_paste")) { Text("Paste a token instead") }
            } else {
                Text("If the browser can't hand the sign-in back, paste the address it ended on, or an AniList token.",
                    color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(token.value, { token.value = it }, Modifier.fillMaxWidth().testTag("anilist_login_token"),
                    label = { Text("Token or address") }, singleLine = true)
                Button(
                    onClick = { loginFinishWithInput(scope, busy, err, status, container, nav, page, token.value) },
                    enabled = token.value.isNotBlank() && !busy.value,
                    modifier = Modifier.testTag("anilist_login_token_sign_in"),
                ) { Text("Sign in with it") }
            }
        }
    }
}
