/*
 * Maps a plain on/off switch onto the three noise keys and never selects AI.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.saveVoiceNoiseSuppression(on: Boolean) {
    val next = if (on) VoiceNoiseMode.STANDARD else VoiceNoiseMode.OFF
    this[SettingsStore.Keys.voiceNoiseMode] = next.name
    this[SettingsStore.Keys.voiceNoiseSuppression] = on
    // Turning suppression on while in AI mode therefore drops back to STANDARD.
    this[SettingsStore.Keys.voiceAiNoiseSuppression] = false
}
