package com.melderia.media.anilist

import kotlinx.serialization.Serializable

/** The signed-in AniList viewer with the tokens it signed in with. */
@Serializable
data class AniListAccount(
    val userId: Int,
    val userName: String,
    val tokens: AniListTokens,
    val avatar: String? = null,
)

/** An AniList access token (implicit grant: no refresh token) and when it expires. */
@Serializable
data class AniListTokens(val accessToken: String, val expiresAtMillis: Long) {
    override fun toString(): String = "AniListTokens(expiresAtMillis=$expiresAtMillis, token=…)"
}
