/*
 * Writes the share-files toggle into a preferences edit.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveShareFiles(on: Boolean) {
    this[SettingsStore.Keys.shareFiles] = on
}
