/*
 * Writes both update flags together, so each call sets both keys.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveMalPrefs(autoUpdate: Boolean, askFirst: Boolean) {
    this[SettingsStore.Keys.malAuto] = autoUpdate
    this[SettingsStore.Keys.malAsk] = askFirst
}
