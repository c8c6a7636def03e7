/*
 * Writes the download directory URI string into the preferences being edited.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveDownloadDirectory(uri: String) {
    this[SettingsStore.Keys.downloadDirectory] = uri
}
