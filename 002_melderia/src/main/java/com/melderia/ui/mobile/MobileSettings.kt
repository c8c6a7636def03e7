/*
 * Builds the settings hub and each settings section from the `SettingsCategory` entries. The hub
 * lists every category, and tapping one pushes `Screen.SettingsSection`, which renders
 * `SettingsSectionScreen` for that category. A section reads one snapshot of `container.settings`,
 * and every control hands its change to `save`, which launches the write in `container.scope`. The
 * stored value then comes back through the collected flow and redraws the control, so controls
 * show stored state rather than local state. Text fields go through `rememberSavedText`, which
 * keeps the typed text locally and calls back with it to save. Switches and pages share the
 * `SettingsPage` and `SettingSwitch` layouts defined at the end.
 */
package com.melderia.ui.mobile

import com.melderia.syncplay.SyncSettings
import com.melderia.syncplay.UnpauseMode
import com.melderia.ui.shared.SYNCPLAY_PLAIN_TEXT_NOTE
import com.melderia.ui.shared.SYNCPLAY_PLAIN_TEXT_SETTING
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen
import com.melderia.ui.shared.aboutLinks
import com.melderia.ui.shared.DETECT_ANY_NETWORK_SUBTITLE
import com.melderia.ui.shared.DETECT_ANY_NETWORK_TITLE
import com.melderia.ui.shared.DETECT_SKIPS_SUBTITLE
import com.melderia.ui.shared.DETECT_SKIPS_TITLE
import com.melderia.ui.shared.SKIP_ALONE_SUBTITLE
import com.melderia.ui.shared.SKIP_ALONE_TITLE
import com.melderia.ui.shared.SKIP_BUTTON_SUBTITLE
import com.melderia.ui.shared.SKIP_BUTTON_TITLE
import com.melderia.ui.shared.rememberSavedText
import com.melderia.ui.shared.UpdateCheckModel
import com.melderia.ui.shared.updateSourceLine
import com.melderia.update.UpdateCheck
import com.melderia.ui.theme.AppColors
import com.melderia.ui.theme.AppTheme
import com.melderia.ui.theme.ICON_LABELS_NOTE
import com.melderia.ui.theme.ICON_LABELS_TITLE
import com.melderia.ui.theme.THEME_NOTE
import com.melderia.ui.theme.DEBUG_SAVE_NOTE
import com.melderia.ui.theme.DEBUG_MODE_NOTE
import com.melderia.ui.theme.DEBUG_MODE_TITLE
import com.melderia.ui.theme.PLAYBACK_DETAILS_NOTE
import com.melderia.ui.theme.PLAYBACK_DETAILS_TITLE
import com.melderia.ui.theme.DEBUG_SAVE_TITLE
import kotlinx.coroutines.launch

/** The settings hub: one entry a [SettingsCategory], each opening its section. */
@Composable
fun MobileSettingsScreen(container: AppContainer, nav: Navigator) {
    SettingsPage("Settings", nav) {
        // Categories appear in enum declaration order. Each row's test tag is the lowercased enum
        // name, so `SYNCING` gives "settings_syncing".
        SettingsCategory.entries.forEach { category ->
            Row(
                Modifier.fillMaxWidth().clickable { nav.push(Screen.SettingsSection(category)) }
                    .padding(vertical = 10.dp).testTag("settings_${category.name.lowercase()}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(category.icon, contentDescription = null, tint = AppColors.accent)
                Spacer(Modifier.width(16.dp))
                Column {
                    Text(category.title, style = MaterialTheme.typography.titleMedium)
                    Text(category.summary, color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** One settings section, with the controls its savers imply. */
@Composable
fun SettingsSectionScreen(container: AppContainer, nav: Navigator, category: SettingsCategory) {
    // One snapshot per recomposition, and every `copy(...)` below starts from this snapshot.
    val settings by container.settings.collectAsStateWithLifecycle()
    // Writes run in `container.scope` rather than a composition-bound scope, so leaving the
    // section does not cancel a pending write.
    val save: (suspend () -> Unit) -> Unit = { block -> container.scope.launch { block() } }
    SettingsPage(category.title, nav) {
        when (category) {
            SettingsCategory.APPEARANCE -> {
                Text(THEME_NOTE, color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
                // Maps the stored theme key to an entry, and the radio buttons compare against
                // that entry rather than the raw key.
                val chosen = AppTheme.of(settings.theme)
                AppTheme.entries.forEach { theme ->
                    Row(
                        Modifier.fillMaxWidth().clickable { save { appearanceSettingsSaveTheme(container, theme) } }
                            .testTag("theme_${theme.key}"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // `onClick = null` leaves the click to the whole row, so tapping the label
                        // or the radio does the same thing.
                        RadioButton(selected = theme == chosen, onClick = null)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(theme.label)
                            Text(theme.description, color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                SettingSwitch(ICON_LABELS_TITLE, ICON_LABELS_NOTE, settings.iconLabels, "icon_labels") {
                    save { saveIconLabels(container, it) }
                }
                // The change is saved at once, but the label notes that it applies on the next
                // start.
                SettingSwitch("Classic mode", "The room and the player in two windows (takes effect on the next start)", settings.classicMode, "classic_mode") {
                    save { saveClassicMode(container, it) }
                }
                SettingSwitch("Close both windows together", "In classic mode, closing either window closes both", settings.classicCloseTogether, "classic_close_together") {
                    save { saveClassicCloseTogether(container, it) }
                }
            }
            SettingsCategory.SYNCING -> {
                // Seeded from the stored device name, and the callback saves whatever text
                // `rememberSavedText` passes back.
                val name = rememberSavedText(settings.deviceName) { save { syncingSettingsSaveDeviceName(container, it) } }
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text("This device's name") },
                    placeholder = { Text("Not set") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("device_name"),
                )
                SettingSwitch("Save playlists automatically", null, settings.autosavePlaylists, "autosave_playlists") {
                    save { syncingSettingsSaveAutosavePlaylists(container, it) }
                }
                SettingSwitch("Show the room chat", null, settings.showRoomChat, "show_room_chat") {
                    save { syncingSettingsSaveShowRoomChat(container, it) }
                }
                SettingSwitch("Chat on the video", "Draw the chat messages over the video as it plays", settings.chatOnVideo, "chat_on_video") {
                    save { syncingSettingsSaveChatOnVideo(container, it) }
                }
                // Sync settings and the auto-ready flag are saved together by `saveSync`, so each
                // control passes the other's current value unchanged.
                val sync = settings.sync
                val saveSync: (SyncSettings, Boolean) -> Unit = { s, auto -> save { container.settingsStore.saveSync(s, auto) } }
                Text("Unpausing while the room waits")
                // One radio row per `UnpauseMode`, and each tap saves a copy of the sync settings
                // with only that mode changed.
                UnpauseMode.entries.forEach { mode ->
                    Row(
                        Modifier.fillMaxWidth().clickable { saveSync(sync.copy(unpauseMode = mode), settings.autoReadyOnLoad) }
                            .testTag("unpause_${mode.name}"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = sync.unpauseMode == mode, onClick = null)
                        Spacer(Modifier.width(12.dp))
                        Text(unpauseLabel(mode))
                    }
                }
                SettingSwitch("Rewind when ahead", "Jump back to the room when this player runs ahead", sync.rewindOnDesync, "rewind_on_desync") {
                    saveSync(sync.copy(rewindOnDesync = it), settings.autoReadyOnLoad)
                }
                SettingSwitch("Slow down when ahead", "Play a little slower to let the room catch up", sync.slowOnDesync, "slow_on_desync") {
                    saveSync(sync.copy(slowOnDesync = it), settings.autoReadyOnLoad)
                }
                SettingSwitch("Ready when joining", null, sync.readyAtStart, "ready_at_start") {
                    saveSync(sync.copy(readyAtStart = it), settings.autoReadyOnLoad)
                }
                // This flag lives outside `sync`, so the switch saves `sync` unchanged along with
                // the new flag.
                SettingSwitch("Ready when a file loads", null, settings.autoReadyOnLoad, "auto_ready") {
                    saveSync(sync, it)
                }
                SettingSwitch("Shared playlists", "Follow and edit the room's playlist", sync.sharedPlaylists, "shared_playlists") {
                    saveSync(sync.copy(sharedPlaylists = it), settings.autoReadyOnLoad)
                }
                // Shown joined with ", ". On save, the text is split on commas and spaces,
                // trimmed, and stripped of empty pieces, so "a.com, b.org,,c.net" becomes [a.com,
                // b.org, c.net]. The current only-trusted flag is passed along unchanged.
                val domains = rememberSavedText(settings.trustedDomains.joinToString(", ")) { text ->
                    save { container.settingsStore.saveTrustedDomains(text.split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() }, settings.onlySwitchToTrustedDomains) }
                }
                OutlinedTextField(
                    value = domains.value,
                    onValueChange = { domains.value = it },
                    label = { Text("Trusted domains") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("trusted_domains"),
                )
                // Saves the stored domain list, not the text in the field, together with the new
                // flag.
                SettingSwitch("Only open links to trusted domains", "Others in the room can't make this player open other addresses",
                    settings.onlySwitchToTrustedDomains, "only_trusted_domains") {
                    save { container.settingsStore.saveTrustedDomains(settings.trustedDomains, it) }
                }
                SettingSwitch(SYNCPLAY_PLAIN_TEXT_SETTING, SYNCPLAY_PLAIN_TEXT_NOTE, settings.syncplayPlainText, "syncplay_plain_text") {
                    save { saveSyncplayPlainText(container, it) }
                }
            }
            SettingsCategory.PLAYBACK -> {
                // Every playback switch below saves a copy of this snapshot with one field
                // changed.
                val playback = settings.playback
                SettingSwitch("Picture-in-picture on minimize", "Minimizing the window while a video plays opens it in a small window on top",
                    playback.pictureInPicture, "pip_on_minimize") { on -> save { container.settingsStore.savePlayback(playback.copy(pictureInPicture = on)) } }
                SettingSwitch(SKIP_ALONE_TITLE, SKIP_ALONE_SUBTITLE, playback.autoSkipAlone, "auto_skip_alone") { on -> save { container.settingsStore.savePlayback(playback.copy(autoSkipAlone = on)) } }
                SettingSwitch(SKIP_BUTTON_TITLE, SKIP_BUTTON_SUBTITLE, playback.showSkipButton, "skip_button") { on -> save { container.settingsStore.savePlayback(playback.copy(showSkipButton = on)) } }
                SettingSwitch(DETECT_SKIPS_TITLE, DETECT_SKIPS_SUBTITLE, playback.detectSkips, "detect_skips") { on -> save { container.settingsStore.savePlayback(playback.copy(detectSkips = on)) } }
                SettingSwitch(DETECT_ANY_NETWORK_TITLE, DETECT_ANY_NETWORK_SUBTITLE, playback.detectOnAnyNetwork, "detect_any_network") { on -> save { container.settingsStore.savePlayback(playback.copy(detectOnAnyNetwork = on)) } }
                SettingSwitch(PLAYBACK_DETAILS_TITLE, PLAYBACK_DETAILS_NOTE,
                    playback.showPlaybackStats, "playback_stats") { on -> save { container.settingsStore.savePlayback(playback.copy(showPlaybackStats = on)) } }
                SettingSwitch(DEBUG_MODE_TITLE, DEBUG_MODE_NOTE,
                    playback.debugMode, "debug_mode") { on -> save { container.settingsStore.savePlayback(playback.copy(debugMode = on)) } }
                // Comma-separated, as mpv's slang and alang take them.
                val subtitleLanguages = rememberSavedText(playback.subtitleLanguages) { save { container.settingsStore.savePlayback(playback.copy(subtitleLanguages = it)) } }
                // Saved as the typed string, with no splitting or checking here.
                OutlinedTextField(subtitleLanguages.value, { subtitleLanguages.value = it }, Modifier.fillMaxWidth().testTag("subtitle_languages"),
                    label = { Text("Subtitle languages") }, singleLine = true)
                val audioLanguages = rememberSavedText(playback.audioLanguages) { save { container.settingsStore.savePlayback(playback.copy(audioLanguages = it)) } }
                OutlinedTextField(audioLanguages.value, { audioLanguages.value = it }, Modifier.fillMaxWidth().testTag("audio_languages"),
                    label = { Text("Audio languages") }, singleLine = true)
                // Remembered only while the section is shown. `saveDebugReport` receives the state
                // to fill in the saved name, and it resets when the section is left.
                val saved = remember { mutableStateOf<String?>(null) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(DEBUG_SAVE_TITLE)
                        // Shows "Saved as …" once a report name is set, and the standing note
                        // before that.
                        Text(saved.value?.let { "Saved as $it" } ?: DEBUG_SAVE_NOTE, color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton({ save { saveDebugReport(container, saved) } }, Modifier.testTag("save_debug_report")) { Text("Save") }
                }
                SettingSwitch("Online subtitles", "Search OpenSubtitles and Subdl from the player's subtitle menu",
                    playback.onlineSubtitlesSearch, "online_subtitles") { on -> save { container.settingsStore.saveOnlineSubtitlesSearch(on) } }
                // The language field shows only while online search is on. A language saved
                // earlier stays stored while the field is hidden.
                if (playback.onlineSubtitlesSearch) {
                    val lang = rememberSavedText(playback.onlineSubtitlesLanguage) { save { container.settingsStore.saveOnlineSubtitlesLanguage(it) } }
                    OutlinedTextField(
                        value = lang.value,
                        onValueChange = { lang.value = it },
                        label = { Text("Online subtitle language") },
                        placeholder = { Text("en") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("online_subtitles_language"),
                    )
                }
                // The placeholder shows only while the text is blank. How a blank folder is
                // handled is up to `saveScreenshotDirectory`.
                val folder = rememberSavedText(settings.screenshotDirectory) { save { saveScreenshotDirectory(container, it) } }
                OutlinedTextField(
                    value = folder.value,
                    onValueChange = { folder.value = it },
                    label = { Text("Screenshot folder") },
                    placeholder = { Text("Pictures/MeldeRia in your home folder") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("screenshot_folder"),
                )
                Text("Screenshot format")
                // Each pair is (JPEG or not, label), giving one radio row for PNG and one for
                // JPEG.
                listOf(false to "PNG (lossless)", true to "JPEG (smaller)").forEach { (jpeg, label) ->
                    Row(
                        Modifier.fillMaxWidth().clickable { save { saveScreenshotFormat(container, jpeg) } }
                            .testTag(if (jpeg) "screenshot_jpg" else "screenshot_png"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The JPEG row is selected only when the stored format is exactly "jpg".
                        // Any other value, including empty, selects PNG.
                        RadioButton(selected = (settings.screenshotFormat == "jpg") == jpeg, onClick = null)
                        Spacer(Modifier.width(12.dp))
                        Text(label)
                    }
                }
            }
            SettingsCategory.MEDIA -> {
                // The State object itself, not a snapshot, is passed to `savePreDownloadWifi`, so
                // that function can read the value current when the save runs.
                val current = container.settings.collectAsStateWithLifecycle()
                SettingSwitch("Share my files", "In rooms whose server relays files, the others can play the room's files you have",
                    settings.shareFiles, "share_files") { save { saveShareFiles(container, it) } }
                SettingSwitch("Pre-download the playlist", "Fetch the room playlist's next files ahead while the current one plays well",
                    settings.preDownloadPlaylistWifi, "pre_download") { save { savePreDownloadWifi(container, it, current) } }
                // The text is trimmed and parsed as an integer. " 8 " saves 8, while "abc" or an
                // empty field saves nothing, and the field keeps the typed text.
                val space = rememberSavedText(settings.preDownloadCacheGb.toString()) { text ->
                    text.trim().toIntOrNull()?.let { save { savePreDownloadCacheGb(container, it) } }
                }
                OutlinedTextField(
                    value = space.value,
                    onValueChange = { space.value = it },
                    label = { Text("Space for pre-downloads (GB, 1 to 32)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("pre_download_gb"),
                )
                val downloads = rememberSavedText(settings.downloadDirectory) { save { saveDownloadDirectory(container, it) } }
                OutlinedTextField(
                    value = downloads.value,
                    onValueChange = { downloads.value = it },
                    label = { Text("Download folder") },
                    placeholder = { Text("Downloads in your home folder") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("download_folder"),
                )
            }
            SettingsCategory.ANIME -> {
                // Both account sections receive the same `save`, so their writes also run in
                // `container.scope`.
                MalSettings(container, nav, save)
                AniListSettings(container, nav, save)
            }
            // Voice settings likewise get the shared `save` launcher.
            SettingsCategory.VOICE -> VoiceSettings(container, save)
            SettingsCategory.UPDATES -> {
                Text(updateSourceLine(container.updates), color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
                // Both update preferences are saved in one call, so each switch passes the other's
                // current value.
                SettingSwitch("Check for updates", "At start and every 6 hours; Home shows a newer version",
                    settings.checkForUpdates, "check_for_updates") { on -> save { container.settingsStore.saveUpdatePrefs(on, settings.installUpdatesOnLaunch) } }
                SettingSwitch("Automatic updates", "Where MeldeRia installs its own updates (Windows), a newer version installs as it starts",
                    settings.installUpdatesOnLaunch, "install_updates_on_launch") { on -> save { container.settingsStore.saveUpdatePrefs(settings.checkForUpdates, on) } }
            }
            SettingsCategory.ABOUT -> {
                Text("MeldeRia ${container.appVersion}", style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("about_version"))
                // Created once for as long as the section is shown. The button is disabled while a
                // check runs and shows "Checking…" meanwhile.
                val check = remember { UpdateCheckModel(container.updates, container.scope) }
                TextButton(onClick = check::check, enabled = !check.checking, modifier = Modifier.testTag("about_check_updates")) {
                    Text(if (check.checking) "Checking…" else "Check now")
                }
                // Appears only after a check has finished and a result exists.
                check.result?.let { Text(checkResultLabel(it), color = AppColors.textDim, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("about_check_result")) }
                UpdateBanner(container, Modifier.fillMaxWidth())
                TextButton(onClick = { nav.push(Screen.WhatsNew) }, modifier = Modifier.testTag("about_whats_new")) { Text("What's new") }
                // Each link row opens its URL through the container, and its tag comes from the
                // link.
                aboutLinks.forEach { link ->
                    Column(Modifier.fillMaxWidth().clickable { container.openUrl(link.url) }.padding(vertical = 6.dp).testTag(link.tag)) {
                        Text(link.title)
                        Text(link.subtitle, color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

@Composable
private fun SettingsPage(title: String, nav: Navigator, content: @Composable () -> Unit) {
    // The shared page for the hub and every section: a top bar over a scrolling column capped at
    // 720 dp wide, with 8 dp between children.
    Column(Modifier.fillMaxSize()) {
        MobileTopBar(title = title, nav = nav)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 8.dp)
                .widthIn(max = 720.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { content() }
    }
}

@Composable
internal fun SettingSwitch(title: String, note: String?, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    // The text column takes the spare width, so the switch sits at the row's end.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title)
            // A null note drops the second line entirely.
            if (note != null) Text(note, color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
        }
        // The test tag is on the switch itself, and `onChange` gets the new checked value.
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}

/** What a screen or section whose part of the program is not built yet shows. */
@Composable
fun NotAvailableYet(title: String) {
    // Shows the given title followed by "is not available yet." in dim text.
    Text("$title is not available yet.", color = AppColors.textDim, modifier = Modifier.padding(16.dp).testTag("not_available"))
}

/** What "Check now" found. */
private fun checkResultLabel(result: UpdateCheck): String = when (result) {
    // An exhaustive `when` over `UpdateCheck`. A failed check shows its message as given.
    UpdateCheck.UpToDate -> "MeldeRia is up to date."
    is UpdateCheck.Found -> "MeldeRia ${result.update.version} is available."
    is UpdateCheck.InStore -> "Updates come from ${result.store.name}."
    is UpdateCheck.Failed -> result.message
}

/**
 * An exhaustive `when` over the enum, so a new `UnpauseMode` entry will not compile until it has a
 * label here.
 */
private fun unpauseLabel(mode: UnpauseMode): String = when (mode) {
    UnpauseMode.IfAlreadyReady -> "Only if I was ready already"
    UnpauseMode.IfOthersReady -> "If I was ready, or everyone else is"
    UnpauseMode.IfMinUsersReady -> "If I was ready, or everyone else is and someone else is here"
    UnpauseMode.Always -> "Always"
}
