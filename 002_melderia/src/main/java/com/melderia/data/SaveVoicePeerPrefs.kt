/*
 * Persists the whole map of per-peer voice settings as a single JSON string.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.saveVoicePeerPrefs(prefs: Map<String, VoicePeerPrefs>) {
    // An empty map removes the key instead of writing an empty JSON object.
    if (prefs.isEmpty()) {
        remove(SettingsStore.Keys.voicePeerPrefs)
    } else {
        this[SettingsStore.Keys.voicePeerPrefs] = SettingsStore.json.encodeToString(
            voicePeerPrefsSerializer,
            prefs,
        )
    }
}
