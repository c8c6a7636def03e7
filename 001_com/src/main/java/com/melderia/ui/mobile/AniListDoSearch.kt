package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import com.melderia.AppContainer
import com.melderia.media.anilist.AniListAnime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The AniList screen's title search: the hits go to [searchResults], a failure to [searchError]
 * (empty when there is none). A blank [query] searches nothing.
 */
internal fun doSearch(
    scope: CoroutineScope,
    query: MutableState<String>,
    searchError: MutableState<String>,
    container: AppContainer,
    searchResults: MutableState<List<AniListAnime>>,
) {
    val text = query.value.trim()
    if (text.isEmpty()) return
    searchError.value = ""
    scope.launch {
        try {
            searchResults.value = container.anilist.findShows(text)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            searchResults.value = emptyList()
            searchError.value = e.message ?: "Search failed"
        }
    }
}
