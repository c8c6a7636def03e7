package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun saveAniListIgnoredPrefs(
    prefs: MutablePreferences,
    seriesKeys: Set<String>,
    names: Map<String, String>,
) {
    // Only names whose key is in seriesKeys are written; a key without a name gets no entry.
    prefs[SettingsStore.Keys.anilistIgnored] = seriesKeys
    // Names are stored as "key<TAB>name"; tabs inside a name become spaces
    prefs[SettingsStore.Keys.anilistIgnoredNames] =
        names.filterKeys { it in seriesKeys }
            .map { (key, name) -> "$key\t${name.replace('\t', ' ')}" }
            .toSet()
}
