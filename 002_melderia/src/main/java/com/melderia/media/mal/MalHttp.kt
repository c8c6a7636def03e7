/*
 * Holds the shape of the OAuth token answer, plus a blocking helper that turns network failures
 * and refused calls into MediaSourceException, giving refusals their HTTP code.
 */
package com.melderia.media.mal

import com.melderia.media.MediaSourceException
import java.io.IOException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.OkHttpClient
import okhttp3.Request

/** MyAnimeList's OAuth token answer. */
@Serializable
internal data class TokenResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in") val expiresIn: Long,
)

/** Sends [builder]'s request and gives the answer's text; a failed or refused call throws [MediaSourceException]. */
internal fun OkHttpClient.performRequest(builder: Request.Builder, service: String): String {
    val response = try { newCall(builder.build()).execute() } catch (e: IOException) {
        throw MediaSourceException("Couldn't reach $service: ${e.message}", null, e)
    }
    return response.use {
        // The body is read before the status check, and use closes the response on every path,
        // including the throw.
        val text = it.body.string()
        if (!it.isSuccessful) throw MediaSourceException("$service answered HTTP ${it.code}", it.code)
        text
    }
}
