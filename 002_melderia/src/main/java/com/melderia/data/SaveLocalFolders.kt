/*
 * Saves the folder URIs as one string, separated by newline characters.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveLocalFolders(uris: List<String>) {
    this[SettingsStore.Keys.localFolders] = uris.joinToString("\n")
}
