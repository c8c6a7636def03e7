/*
 * Packages a search call as a () -> Unit object, so UI code can hand it over as a plain callback.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import com.melderia.AppContainer
import com.melderia.media.anilist.AniListAnime
import kotlinx.coroutines.CoroutineScope

internal class AniListPickerSearch(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val query: MutableState<String>,
    private val results: MutableState<List<AniListAnime>>,
) : () -> Unit {
    /**
     * Each call passes search the same stored scope, container and state holders.
     */
    override operator fun invoke() = search(scope, container, query, results)
}
