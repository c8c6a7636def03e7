/*
 * Builds a suspend edit block that writes both update flags into the given preferences together.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveUpdatePrefsEdit(
    check: Boolean,
    installOnLaunch: Boolean,
): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.checkForUpdates] = check
    prefs[SettingsStore.Keys.installUpdatesOnLaunch] = installOnLaunch
}
