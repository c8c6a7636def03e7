/*
 * Stores the add-shared-servers switch, overwriting whatever value was saved before.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveAddSharedServers(on: Boolean) { this[SettingsStore.Keys.addSharedServers] = on }
