package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Returns a suspend edit block that writes only the voiceAutoJoin flag.
 */
internal fun saveVoiceAutoJoinEdit(on: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.voiceAutoJoin] = on
}
