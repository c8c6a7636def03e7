/*
 * Stores the join/leave sound volume clamped to 0..1, so 1.4 is saved as 1.0 and -0.2 as 0.0.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.saveVoiceJoinLeaveVolume(volume: Float) {
    this[SettingsStore.Keys.voiceJoinLeaveVolume] = volume.coerceIn(0f, 1f)
}
