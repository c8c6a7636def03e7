/*
 * Stores the talk mode as the name of its enum constant.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.saveVoiceTalkMode(mode: VoiceTalkMode) {
    this[SettingsStore.Keys.voiceTalkMode] = mode.name
}
