/*
 * Stores the last Jellyfin URL, replacing any earlier value, in preferences.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveLastJellyfinUrl(url: String) {
    this[SettingsStore.Keys.jfLastUrl] = url
}
