/*
 * Stores the device name, cut to its first 60 characters.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveDeviceName(name: String) {
    this[SettingsStore.Keys.deviceName] = name.take(60)
}
