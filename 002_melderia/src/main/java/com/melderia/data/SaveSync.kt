/*
 * Copies the desync, unpause, ready and playlist-loop settings from SyncSettings, plus the
 * separately passed auto-ready flag, into one preferences edit.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

import com.melderia.syncplay.SyncSettings

internal fun MutablePreferences.saveSync(sync: SyncSettings, autoReady: Boolean) {
    this[SettingsStore.Keys.rewind] = sync.rewindOnDesync
    this[SettingsStore.Keys.slowdown] = sync.slowOnDesync
    // The enum is stored by its constant name, so renaming a constant stops older saved values
    // from matching when they are read back.
    this[SettingsStore.Keys.unpause] = sync.unpauseMode.name
    this[SettingsStore.Keys.readyAtStart] = sync.readyAtStart
    this[SettingsStore.Keys.autoReady] = autoReady
    this[SettingsStore.Keys.sharedPlaylists] = sync.sharedPlaylists
    this[SettingsStore.Keys.loopPlaylist] = sync.loopPlaylist
    this[SettingsStore.Keys.loopSingleFile] = sync.loopSingleFile
}
