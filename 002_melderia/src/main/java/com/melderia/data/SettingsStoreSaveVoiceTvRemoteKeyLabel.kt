/*
 * Writes the TV remote key label into a preferences edit.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setVoiceTvRemoteKeyLabel(label: String) = set(SettingsStore.Keys.voiceTvRemoteKeyLabel, label)
