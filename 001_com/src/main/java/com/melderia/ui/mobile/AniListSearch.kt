package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import com.melderia.AppContainer
import com.melderia.media.anilist.AniListAnime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Searches AniList for the picker's [query] and puts the hits in [results]; a failed search gives none. */
internal fun search(
    scope: CoroutineScope,
    container: AppContainer,
    query: MutableState<String>,
    results: MutableState<List<AniListAnime>>,
) {
    scope.launch { results.value = runCatching { container.anilist.findShows(query.value) }.getOrDefault(emptyList()) }
}
