/*
 * Stores the voice stereo toggle as a boolean in mutable preferences.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.saveVoiceStereo(on: Boolean) {
    this[SettingsStore.Keys.voiceStereo] = on
}
