package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.media.anilist.AniListAnime
import com.melderia.media.anilist.AniListUpdate

/** Move a list row's progress one episode back (floor 0). */
internal suspend fun aniListRowProgressDecrement(
    container: AppContainer,
    item: AniListAnime,
    progress: Int,
    onDone: () -> Unit,
) {
    // Clamped at 0 so a row already at 0 stays 0 instead of going negative; 3 becomes 2.
    container.anilist.update(item, AniListUpdate(progress = (progress - 1).coerceAtLeast(0)))
    onDone()
}
