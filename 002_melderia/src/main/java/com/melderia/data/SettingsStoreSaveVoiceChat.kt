package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Returns a suspend edit block that writes the voiceChat flag.
 */
internal fun saveVoiceChatEdit(on: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.voiceChat] = on
}
