package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Returns a suspend edit block that writes the echo cancellation flag as passed.
 */
internal fun saveVoiceEchoCancellationEdit(on: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.voiceEchoCancellation] = on
}
