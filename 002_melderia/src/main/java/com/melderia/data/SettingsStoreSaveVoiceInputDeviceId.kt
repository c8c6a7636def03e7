package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the input device id string exactly as given, with no checks or trimming.
 */
internal fun saveVoiceInputDeviceIdEdit(id: String): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.voiceInputDeviceId] = id
}
