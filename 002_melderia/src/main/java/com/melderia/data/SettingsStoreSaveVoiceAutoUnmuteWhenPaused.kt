package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Returns a suspend edit block that writes the voiceAutoUnmuteWhenPaused flag into preferences as
 * passed.
 */
internal fun saveVoiceAutoUnmuteWhenPausedEdit(on: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.voiceAutoUnmuteWhenPaused] = on
}
