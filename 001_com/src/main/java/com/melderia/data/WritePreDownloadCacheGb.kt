/*
 * Saves the pre-download cache size in gigabytes.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writePreDownloadCacheGb(gb: Int) {
    // Clamped to 1–32: 0 becomes 1, and 50 becomes 32.
    this[SettingsStore.Keys.preDownloadCacheGb] = gb.coerceIn(1, 32)
}
