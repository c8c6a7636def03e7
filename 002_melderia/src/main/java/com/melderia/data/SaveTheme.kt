/*
 * Stores the selected theme key string as a preference.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveTheme(key: String) {
    this[SettingsStore.Keys.theme] = key
}
