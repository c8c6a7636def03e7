package com.melderia.ui.mobile

import com.melderia.media.mal.MalAnime
import com.melderia.tracking.MalService
import com.melderia.tracking.MalState

// Records the matched episode inline via MalService.record without opening the bottom sheet,
// then notifies the caller.
internal suspend fun malEntryRecord(
    mal: MalService,
    anime: MalAnime,
    matched: MalState.Matched,
    onChanged: () -> Unit
) {
    // Runs only after record returns, so a throwing record never notifies the caller.
    mal.record(anime, matched.match.episode, true)
    onChanged()
}
