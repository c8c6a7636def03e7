package com.melderia.media.mal

import kotlinx.serialization.Serializable

/**
 * OAuth tokens. [toString] intentionally hides token values so a stray log
 * line can't leak a session.
 */
@Serializable
data class MalTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtMillis: Long,
) {
    /**
     * Expiry stays visible since it reveals nothing; both tokens collapse into one ellipsis.
     */
    override fun toString(): String = "MalTokens(expiresAtMillis=$expiresAtMillis, tokens=…)"
}
