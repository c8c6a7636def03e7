/*
 * Sends one AniList update carrying both a new status and a progress value for a row, then runs
 * the caller's callback.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.media.anilist.AniListAnime
import com.melderia.media.anilist.AniListStatus
import com.melderia.media.anilist.AniListUpdate

/** Set a list row's status together with its progress. */
internal suspend fun aniListRowStatusUpdate(
    container: AppContainer,
    item: AniListAnime,
    status: AniListStatus,
    progress: Int,
    onDone: () -> Unit,
) {
    container.anilist.update(item, AniListUpdate(status = status, progress = progress))
    // Reached only if update returns normally; if update throws, onDone is skipped.
    onDone()
}
