/*
 * Stores whether the room rules were accepted, overwriting any earlier value.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveAcceptedRoomRules(accepted: Boolean) {
    this[SettingsStore.Keys.acceptedRoomRules] = accepted
}
