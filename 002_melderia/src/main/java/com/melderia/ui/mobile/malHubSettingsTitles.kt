package com.melderia.ui.mobile

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.melderia.AppContainer
import com.melderia.data.AppSettings

// Resolve MAL titles for mapped shows that don't already have one cached. Fetched
// sequentially; failed lookups are skipped.
internal suspend fun malHubSettingsTitles(
    settings: State<AppSettings>,
    titles: SnapshotStateMap<Int, String>,
    container: AppContainer
) {
    // Several shows can share one MAL id; distinct() fetches each id once.
    val needed = settings.value.malMappings.values.map { it.malId }.distinct()
        .filterNot { titles.containsKey(it) }
    for (id in needed) {
        // A failed lookup leaves no entry, so a later run retries it.
        runCatching { container.mal.anime(id) }.onSuccess { titles[id] = it.title }
    }
}
