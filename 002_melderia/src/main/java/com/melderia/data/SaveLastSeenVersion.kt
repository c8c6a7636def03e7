/*
 * Records the last seen version string, overwriting the previous one.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveLastSeenVersion(version: String) {
    this[SettingsStore.Keys.lastSeenVersion] = version
}
