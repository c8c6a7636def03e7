package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState

import com.melderia.AppContainer
import com.melderia.media.mal.MalAnime
import com.melderia.media.mal.MalListStatus
import com.melderia.media.mal.MalListUpdate

// Syncs this edit to MAL with the new list status applied, then bumps `reload` so the list
// is pulled again.
internal suspend fun malYourListUpdate(
    container: AppContainer,
    anime: MalAnime,
    newStatus: MalListStatus,
    update: MalListUpdate,
    reload: MutableState<Int>
) {
    val mal = container.mal
    // Only the copy carries newStatus; the passed anime is left unchanged.
    mal.update(anime.copy(myListStatus = newStatus), update)
    // Bumped only after update returns, so a failed update triggers no reload.
    reload.value = reload.value + 1
}
