/*
 * Wraps a search as a no-argument function object that the UI can hold as one callback, running
 * doSearch with the captured scope and states each time it is invoked.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import com.melderia.AppContainer
import com.melderia.media.anilist.AniListAnime
import kotlinx.coroutines.CoroutineScope

internal class MobileAniListSearchAction(
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val searchError: MutableState<String>,
    private val container: AppContainer,
    private val searchResults: MutableState<List<AniListAnime>>,
) : () -> Unit {
    override fun invoke() {
        // The MutableState holders are passed themselves, not their current values.
        doSearch(scope, query, searchError, container, searchResults)
    }
}
