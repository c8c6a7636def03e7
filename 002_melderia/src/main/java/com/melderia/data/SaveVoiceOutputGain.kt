/*
 * Stores output gain clamped to 0..2, so 3.5 is saved as 2.0 and -1 as 0.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.saveVoiceOutputGain(gain: Float) {
    this[SettingsStore.Keys.voiceOutputGain] = gain.coerceIn(0f, 2f)
}
