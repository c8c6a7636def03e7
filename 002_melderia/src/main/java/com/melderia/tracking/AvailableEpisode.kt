package com.melderia.tracking

import com.melderia.media.MediaItem

/** An episode number paired with what we can actually play. `item` /
 *  `localUri` carry the source's per-episode identity (a media item, or a
 *  local file). */
data class AvailableEpisode(
    val number: Int,
    val title: String,
    val item: MediaItem? = null,
    val localUri: String? = null
)
