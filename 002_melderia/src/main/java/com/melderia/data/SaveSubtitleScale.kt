/*
 * Stores the subtitle scale factor as a Double preference.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveSubtitleScale(scale: Double) {
    this[SettingsStore.Keys.subScale] = scale
}
