/*
 * Writes the server profile fields into a preferences edit, trimming surrounding whitespace from
 * host, username and room.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the Syncplay server profile (and optionally the autoConnect toggle). */
internal fun MutablePreferences.saveSyncplay(profile: SyncplayProfile, autoConnect: Boolean?) {
    this[SettingsStore.Keys.host] = profile.host.trim()
    this[SettingsStore.Keys.port] = profile.port
    this[SettingsStore.Keys.username] = profile.username.trim()
    this[SettingsStore.Keys.room] = profile.room.trim()
    // The password is saved exactly as given, with any leading or trailing spaces kept.
    this[SettingsStore.Keys.password] = profile.password
    this[SettingsStore.Keys.tls] = profile.useTls
    // A null argument writes nothing, so the previously stored autoConnect value stays as it was.
    if (autoConnect != null) {
        this[SettingsStore.Keys.autoConnect] = autoConnect
    }
}
