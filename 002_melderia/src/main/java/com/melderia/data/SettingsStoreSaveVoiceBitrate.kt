/*
 * Stores the voice bitrate clamped to 24,000–128,000 bps, so 200,000 is saved as 128,000.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveVoiceBitrateEdit(bitrateBps: Int): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.voiceBitrate] = bitrateBps.coerceIn(24_000, 128_000)
}
