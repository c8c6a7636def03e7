/*
 * Builds the AniList block of the settings screen from the current settings value. When the client
 * is not configured, only the heading and a note appear. Otherwise it shows the account row, then
 * two switches whose changes run through the caller's save runner. Below those come the ignored
 * series, each with a way to track it again, and the count of queued updates with a send button.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen
import com.melderia.ui.theme.AppColors

/**
 * AniList's part of Settings › Anime lists: the account, list updates as you watch (or asked
 * first), the ignored series and the updates waiting to be sent.
 */
@Composable
internal fun AniListSettings(container: AppContainer, nav: Navigator, save: (suspend () -> Unit) -> Unit) {
    // The State holder is kept as well as its value because the save helpers take the holder, so
    // they can read the value current when they run rather than this composition's snapshot.
    val settingsState = container.settings.collectAsStateWithLifecycle()
    val settings = settingsState.value
    Text("AniList", style = MaterialTheme.typography.titleMedium)
    if (!container.anilist.client.configured) {
        Text("AniList isn't set up in this build", color = AppColors.textDim, modifier = Modifier.testTag("anilist_settings_not_configured"))
        // Leaves the block at the not-configured note, with no account row, switches or lists.
        return
    }
    // A null user name means no account is saved; that picks the sign-in button instead of
    // sign-out.
    val user = settings.anilist?.userName
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(user?.let { "Signed in as $it" } ?: "Not signed in", Modifier.weight(1f).testTag("anilist_settings_user"))
        if (user != null) TextButton({ container.anilist.signOut() }, Modifier.testTag("anilist_settings_sign_out")) { Text("Sign out", color = AppColors.error) }
        else TextButton({ nav.push(Screen.AniListLogin) }, Modifier.testTag("anilist_settings_sign_in")) { Text("Sign in") }
    }
    SettingSwitch("Update my list as I watch", "Your list updates go only to AniList", settings.anilistAutoUpdate, "anilist_auto_update") {
        save { saveAniListAutoUpdate(container, it, settingsState) }
    }
    SettingSwitch("Ask first", "Ask before marking an episode watched", settings.anilistAskFirst, "anilist_ask_first") {
        save { saveAniListAskFirst(container, it, settingsState) }
    }

    Text("Ignored series")
    if (settings.anilistIgnored.isEmpty()) Text("None", color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
    settings.anilistIgnored.forEach { key ->
        Row(Modifier.fillMaxWidth().testTag("anilist_ignored_row"), verticalAlignment = Alignment.CenterVertically) {
            // A key with no stored display name shows the raw key instead.
            Text(settings.anilistIgnoredNames[key] ?: key, Modifier.weight(1f))
            TextButton({ container.anilist.unignore(key) }, Modifier.testTag("anilist_ignored_track")) { Text("Track again") }
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        val waiting = settings.anilistQueue.size
        // The noun follows the count: 1 gives "1 update waiting to be sent", 3 gives "3 updates
        // waiting to be sent".
        Text(if (waiting == 0) "No updates waiting" else "$waiting ${if (waiting == 1) "update" else "updates"} waiting to be sent",
            Modifier.weight(1f).testTag("anilist_queue"))
        // Send now appears only while something is queued, and its flush runs through save like
        // the switches.
        if (waiting > 0) TextButton({ save { flushAniListQueue(container) } }, Modifier.testTag("anilist_queue_send")) { Text("Send now") }
    }
}
