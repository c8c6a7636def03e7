/*
 * Writes the online subtitle search toggle to its preferences key unchanged.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeOnlineSubtitlesSearch(on: Boolean) {
    this[SettingsStore.Keys.onlineSubtitlesSearch] = on
}
