/*
 * Writes the Wi-Fi and mobile pre-download toggles together and leaves the cache size key
 * untouched.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writePreDownloadPlaylist(wifi: Boolean, mobile: Boolean) {
    this[SettingsStore.Keys.preDownloadWifi] = wifi
    this[SettingsStore.Keys.preDownloadMobile] = mobile
}
