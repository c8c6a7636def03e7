/*
 * Removes only the malMappings preference, leaving all other keys untouched.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearMalMappings() { remove(SettingsStore.Keys.malMappings) }
