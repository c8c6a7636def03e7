package com.melderia.media.mal

import kotlinx.serialization.Serializable

/** The signed-in MyAnimeList user, as `users/@me` gives it. */
@Serializable
data class MalUser(val id: Int, val name: String, val picture: String? = null)
