package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen
import com.melderia.ui.shared.MAL_PRIVACY_NOTE
import com.melderia.ui.shared.PRIVACY_POLICY_URL
import com.melderia.ui.theme.AppColors

/**
 * MyAnimeList's part of Settings › Anime lists: the account, list updates as you watch (or
 * asked first), the shows you matched by hand, the ignored series and the updates waiting to be sent.
 */
@Composable
internal fun MalSettings(container: AppContainer, nav: Navigator, save: (suspend () -> Unit) -> Unit) {
    val settingsState = container.settings.collectAsStateWithLifecycle()
    val settings = settingsState.value
    val user by remember { container.settings.malUserName() }.collectAsStateWithLifecycle(settings.mal?.userName)
    Text("MyAnimeList", style = MaterialTheme.typography.titleMedium)
    if (!container.mal.client.configured) {
        Text("MyAnimeList isn't set up in this build", color = AppColors.textDim, modifier = Modifier.testTag("mal_settings_not_configured"))
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(user?.let { "Signed in as $it" } ?: "Not signed in", Modifier.weight(1f).testTag("mal_settings_user"))
        if (user != null) TextButton({ container.mal.signOut() }, Modifier.testTag("mal_settings_sign_out")) { Text("Sign out", color = AppColors.error) }
        else TextButton({ nav.push(Screen.MalLogin) }, Modifier.testTag("mal_settings_sign_in")) { Text("Sign in") }
    }
    SettingSwitch("Update my list as I watch", MAL_PRIVACY_NOTE, settings.malAutoUpdate, "mal_auto_update") {
        save { container.settingsStore.saveMalPrefs(it, settingsState.value.malAskFirst) }
    }
    TextButton({ container.openUrl(PRIVACY_POLICY_URL) }, Modifier.testTag("mal_settings_privacy")) { Text("Privacy policy") }
    SettingSwitch("Ask first", "Ask before marking an episode watched", settings.malAskFirst, "mal_ask_first") {
        save { container.settingsStore.saveMalPrefs(settingsState.value.malAutoUpdate, it) }
    }

    val titles = remember { mutableStateMapOf<Int, String>() }
    LaunchedEffect(settings.malMappings) { malHubSettingsTitles(settingsState, titles, container) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Shows you matched", Modifier.weight(1f))
        if (settings.malMappings.isNotEmpty()) TextButton({ save { malHubSettingsClearAll(container) } }, Modifier.testTag("mal_mappings_clear_all")) {
            Text("Clear all")
        }
    }
    if (settings.malMappings.isEmpty()) Text("None: shows you pick an entry for are listed here", color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
    settings.malMappings.forEach { (key, mapping) ->
        Row(Modifier.fillMaxWidth().testTag("mal_mapping_row"), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(titles[mapping.malId] ?: "MyAnimeList entry ${mapping.malId}")
                Text(key + if (mapping.offset != 0) " · episodes shifted by ${mapping.offset}" else "",
                    color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
            }
            TextButton({ save { malHubSettingsClearKey(container, key) } }, Modifier.testTag("mal_mapping_clear")) { Text("Clear") }
        }
    }

    Text("Ignored series")
    if (settings.malIgnored.isEmpty()) Text("None", color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
    settings.malIgnored.forEach { key ->
        Row(Modifier.fillMaxWidth().testTag("mal_ignored_row"), verticalAlignment = Alignment.CenterVertically) {
            Text(settings.malIgnoredNames[key] ?: key, Modifier.weight(1f))
            TextButton({ container.mal.ignore(key, false) }, Modifier.testTag("mal_ignored_track")) { Text("Track again") }
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        val waiting = settings.malQueue.size
        Text(if (waiting == 0) "No updates waiting" else "$waiting ${if (waiting == 1) "update" else "updates"} waiting to be sent",
            Modifier.weight(1f).testTag("mal_queue"))
        if (waiting > 0) TextButton({ save { malHubSettingsFlush(container) } }, Modifier.testTag("mal_queue_send")) { Text("Send now") }
    }
}
