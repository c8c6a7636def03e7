/*
 * Stores the online subtitle language trimmed and lowercased, so " FR " is saved as "fr".
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeOnlineSubtitlesLanguage(lang: String) {
    // Input that is empty after trimming falls back to "en".
    this[SettingsStore.Keys.onlineSubtitlesLanguage] = lang.trim().lowercase().ifEmpty { "en" }
}
