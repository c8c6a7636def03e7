/*
 * Records whether the TV microphone hint has been shown, as a boolean preference.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.saveVoiceTvMicHintShown(shown: Boolean) {
    this[SettingsStore.Keys.voiceTvMicHintShown] = shown
}
