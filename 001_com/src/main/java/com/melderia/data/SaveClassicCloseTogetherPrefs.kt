/*
 * Stores the flag under classicCloseTogether, replacing any earlier value.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun saveClassicCloseTogetherPrefs(prefs: MutablePreferences, on: Boolean) {
    prefs[SettingsStore.Keys.classicCloseTogether] = on
}
