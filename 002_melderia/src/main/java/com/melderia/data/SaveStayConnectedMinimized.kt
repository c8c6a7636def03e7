/*
 * Saves whether to stay connected while minimized, as a preference.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveStayConnectedMinimized(on: Boolean) {
    this[SettingsStore.Keys.stayConnectedMinimized] = on
}
