/*
 * Stores the chosen voice output device id string as given.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.saveVoiceOutputDeviceId(id: String) {
    this[SettingsStore.Keys.voiceOutputDeviceId] = id
}
