/*
 * Returns the stored device id, or creates a random UUID, stores it and returns it.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences
import java.util.UUID

internal fun MutablePreferences.ensureDeviceId(): String =
    get(SettingsStore.Keys.deviceId) ?: UUID.randomUUID().toString().also {
        this[SettingsStore.Keys.deviceId] = it
    }
