/*
 * Writes both pre-download toggles and the cache size in a single edit.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writePreDownloadPrefs(wifi: Boolean, mobile: Boolean, cacheGb: Int) {
    this[SettingsStore.Keys.preDownloadWifi] = wifi
    this[SettingsStore.Keys.preDownloadMobile] = mobile
    // Clamped to 1–32 like writePreDownloadCacheGb, so 0 is stored as 1.
    this[SettingsStore.Keys.preDownloadCacheGb] = cacheGb.coerceIn(1, 32)
}
