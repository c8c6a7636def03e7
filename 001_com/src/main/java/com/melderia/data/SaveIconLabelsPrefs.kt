/*
 * Stores the flag under iconLabels, replacing any earlier value.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun saveIconLabelsPrefs(prefs: MutablePreferences, on: Boolean) {
    prefs[SettingsStore.Keys.iconLabels] = on
}
