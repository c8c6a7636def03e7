/*
 * Saves the noise mode by enum name along with two boolean flags derived from it, so all three
 * keys stay consistent.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.saveVoiceNoiseMode(mode: VoiceNoiseMode) {
    this[SettingsStore.Keys.voiceNoiseMode] = mode.name
    // AI sets both flags, STANDARD sets only this one, and OFF sets neither.
    this[SettingsStore.Keys.voiceNoiseSuppression] = mode != VoiceNoiseMode.OFF
    this[SettingsStore.Keys.voiceAiNoiseSuppression] = mode == VoiceNoiseMode.AI
}
