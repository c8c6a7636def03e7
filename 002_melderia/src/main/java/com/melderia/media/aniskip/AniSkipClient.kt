package com.melderia.media.aniskip

import com.melderia.media.SharedHttp
import com.melderia.media.MediaSourceException
import com.melderia.media.SkipSegment
import com.melderia.media.mal.performRequest
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * AniSkip's opening and ending times of an anime episode, asked by MyAnimeList id. An episode it
 * doesn't know (404, `found: false`) has none.
 */
class AniSkipClient(
    private val baseUrl: String = "https://api.aniskip.com",
    http: OkHttpClient? = null,
) {
    private val http: OkHttpClient = http ?: SharedHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val json = Json { ignoreUnknownKeys = true }

    /** The openings and endings of [episode] of anime [malId] that fit a file of [durationSeconds]. */
    suspend fun skipTimes(malId: Int, episode: Int, durationSeconds: Double): List<SkipSegment> = withContext(Dispatchers.IO) {
        val url = "${baseUrl.trimEnd('/')}/v2/skip-times/$malId/$episode".toHttpUrl().newBuilder()
            .addQueryParameter("types[]", "op")
            .addQueryParameter("types[]", "ed")
            .addQueryParameter("episodeLength", "${durationSeconds.roundToInt()}")
            .build()
        val text = try {
            http.performRequest(Request.Builder().url(url), "AniSkip")
        } catch (e: MediaSourceException) {
            if (e.httpCode == 404) return@withContext emptyList()
            throw e
        }
        val times = json.decodeFromString<SkipTimes>(text)
        if (!times.found) emptyList() else times.results.mapNotNull { it.segment(durationSeconds) }
    }
}
