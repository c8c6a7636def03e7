/*
 * Stores the voice join/leave sounds toggle as a boolean in mutable preferences.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.saveVoiceJoinLeaveSounds(on: Boolean) {
    this[SettingsStore.Keys.voiceJoinLeaveSounds] = on
}
