/*
 * Removes each key listed in SettingsStore.Keys.anilistKeys from these preferences.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun clearAniListPrefs(prefs: MutablePreferences) {
    SettingsStore.Keys.anilistKeys.forEach { prefs.remove(it) }
}
