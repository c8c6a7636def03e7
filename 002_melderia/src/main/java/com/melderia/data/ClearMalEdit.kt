/*
 * Removes each preference key listed in SettingsStore.Keys.malKeys from this edit.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearMal() { for (k in SettingsStore.Keys.malKeys) remove(k) }
