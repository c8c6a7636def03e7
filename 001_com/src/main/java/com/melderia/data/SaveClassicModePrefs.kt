/*
 * Stores the flag under classicMode, replacing any earlier value.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun saveClassicModePrefs(prefs: MutablePreferences, on: Boolean) {
    prefs[SettingsStore.Keys.classicMode] = on
}
