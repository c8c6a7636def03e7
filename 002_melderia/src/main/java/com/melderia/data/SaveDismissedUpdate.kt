/*
 * Records the dismissed update version string in the preferences being edited.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveDismissedUpdate(version: String) {
    this[SettingsStore.Keys.dismissedUpdate] = version
}
