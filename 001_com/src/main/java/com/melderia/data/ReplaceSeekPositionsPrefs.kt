package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun replaceSeekPositionsPrefs(prefs: MutablePreferences, positions: Map<String, Double>) {
    // Drop every stored seek position, then store only the positive ones given
    prefs.asMap().keys.filter { it.name.startsWith("seek_pos:") }.forEach { prefs.remove(it) }
    // Zero or negative positions are skipped, so those names end with no stored entry.
    positions.filterValues { it > 0 }.forEach { (name, pos) ->
        prefs[SettingsStore.Keys.seekPosition(name)] = pos
    }
}
