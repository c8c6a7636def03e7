/*
 * Writes both flags to their own Boolean keys, replacing any values already stored.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun saveAniListPrefsPrefs(prefs: MutablePreferences, autoUpdate: Boolean, askFirst: Boolean) {
    prefs[SettingsStore.Keys.anilistAuto] = autoUpdate
    prefs[SettingsStore.Keys.anilistAsk] = askFirst
}
