package com.melderia.media.mal

import kotlinx.serialization.Serializable

/** The signed-in MyAnimeList account: its tokens, user name and avatar address. */
@Serializable
data class MalAccount(
    val tokens: MalTokens,
    val userName: String,
    val picture: String? = null,
)
