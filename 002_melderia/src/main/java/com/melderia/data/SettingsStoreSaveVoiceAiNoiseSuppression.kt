/*
 * Turns the AI toggle into a stored noise mode and writes three related keys in one edit block.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Example: on=false stores "STANDARD" as the mode name and false for the AI flag.
 */
internal fun saveVoiceAiNoiseSuppressionEdit(on: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    val next = if (on) VoiceNoiseMode.AI else VoiceNoiseMode.STANDARD
    prefs[SettingsStore.Keys.voiceNoiseMode] = next.name
    // Noise suppression stays enabled whichever mode is picked.
    prefs[SettingsStore.Keys.voiceNoiseSuppression] = true
    prefs[SettingsStore.Keys.voiceAiNoiseSuppression] = on
}
