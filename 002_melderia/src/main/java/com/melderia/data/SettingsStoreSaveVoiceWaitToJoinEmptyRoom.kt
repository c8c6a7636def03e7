/*
 * Stores the wait-to-join-empty-room voice flag in a preferences edit.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setVoiceWaitToJoinEmptyRoom(on: Boolean) = set(SettingsStore.Keys.voiceWaitToJoinEmptyRoom, on)
