package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Names are kept only for keys in seriesKeys, so a series no longer ignored loses its saved name.
 */
internal suspend fun MutablePreferences.saveMalIgnored(seriesKeys: Set<String>, names: Map<String, String>) {
    this[SettingsStore.Keys.malIgnored] = seriesKeys
    // Each entry is "key<TAB>name"; tabs inside names are replaced so the separator stays unique.
    this[SettingsStore.Keys.malIgnoredNames] = names
        .filterKeys { it in seriesKeys }
        .map { (k, v) -> "$k\t${v.replace('\t', ' ')}" }
        .toSet()
}
