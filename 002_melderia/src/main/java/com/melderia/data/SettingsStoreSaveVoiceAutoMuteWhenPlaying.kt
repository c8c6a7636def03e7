package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Returns a suspend edit block that writes the voiceAutoMuteWhenPlaying flag into preferences as
 * passed.
 */
internal fun saveVoiceAutoMuteWhenPlayingEdit(on: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.voiceAutoMuteWhenPlaying] = on
}
