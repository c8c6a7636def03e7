package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores input gain clamped to 0–2, so 2.5 becomes 2 and -1 becomes 0.
 */
internal fun saveVoiceInputGainEdit(gain: Float): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.voiceInputGain] = gain.coerceIn(0f, 2f)
}
