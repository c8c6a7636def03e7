/*
 * Returns a suspend edit block that stores the voiceAgc flag as given.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveVoiceAgcEdit(on: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.voiceAgc] = on
}
