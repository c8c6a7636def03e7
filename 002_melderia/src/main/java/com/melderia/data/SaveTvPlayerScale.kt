/*
 * Stores the TV player scale factor as a Float preference.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveTvPlayerScale(scale: Float) {
    this[SettingsStore.Keys.tvPlayerScale] = scale
}
