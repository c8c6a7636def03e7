/*
 * Stores the auto-connect flag in the preferences being edited.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAutoConnect(value: Boolean) = set(SettingsStore.Keys.autoConnect, value)
