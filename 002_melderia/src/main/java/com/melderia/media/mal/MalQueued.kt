package com.melderia.media.mal

import kotlinx.serialization.Serializable

// A queued list update for the anime with the given id.
@Serializable
data class MalQueued(val animeId: Int, val update: MalListUpdate)
