/*
 * Writes the room-chat visibility toggle into a preferences edit.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveShowRoomChat(on: Boolean) {
    this[SettingsStore.Keys.showRoomChat] = on
}
