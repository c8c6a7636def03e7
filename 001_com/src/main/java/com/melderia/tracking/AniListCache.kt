package com.melderia.tracking

import com.melderia.media.anilist.AniListAnime
import com.melderia.media.anilist.AniListCatalog
import com.melderia.media.anilist.AniListClient
import com.melderia.media.anilist.AniListStatus
import java.util.concurrent.ConcurrentHashMap

/**
 * Session cache over [AniListClient]: per-anime detail TTL of 10 minutes, plus whole-list
 * TTL of 2 minutes for the Watching and Completed lists.
 *
 * In-memory only.
 */
internal class AniListCache(
    private val client: AniListClient,
    private val userId: () -> Int?,
    private val now: () -> Long,
    ) : AniListCatalog {

    override suspend fun search(query: String): List<AniListAnime> = client.search(query)

    private val animeById = ConcurrentHashMap<Int, Pair<Long, AniListAnime>>()
    private var watchingCache: Pair<Long, List<AniListAnime>>? = null
    private var completedCache: Pair<Long, List<AniListAnime>>? = null

    override suspend fun anime(id: Int): AniListAnime {
        val hit = animeById[id]
        // An entry counts as fresh for less than 10 minutes after it was stored. At exactly TTL_MS
        // old it is fetched again.
        if (hit != null && now() - hit.first < TTL_MS) return hit.second
        // The timestamp is taken after the fetch returns, so a slow fetch does not shorten the
        // entry's lifetime.
        return client.anime(id).also { animeById[id] = now() to it }
    }

    /** CURRENT + REPEATING (re-watching is still watching). Empty when no user resolved yet. */
    override suspend fun watching(): List<AniListAnime> {
        // With no user nothing is cached, so the first call after a user resolves always fetches.
        val uid = userId() ?: return emptyList()
        watchingCache?.let { if (now() - it.first < LIST_TTL_MS) return it.second }
        // CURRENT entries come first, then REPEATING. Both calls must succeed before the combined
        // list is cached.
        val combined = client.myList(uid, AniListStatus.CURRENT) +
                client.myList(uid, AniListStatus.REPEATING)
        watchingCache = now() to combined
        return combined
    }

    override suspend fun completed(): List<AniListAnime> {
        val uid = userId() ?: return emptyList()
        completedCache?.let { if (now() - it.first < LIST_TTL_MS) return it.second }
        return client.myList(uid, AniListStatus.COMPLETED)
            .also { completedCache = now() to it }
    }

    /** Drops the cached entry for [id] and both cached lists. */
    fun invalidate(id: Int) {
        animeById.remove(id)
        watchingCache = null
        completedCache = null
    }

    /** Drops everything cached. */
    fun clear() {
        animeById.clear()
        watchingCache = null
        completedCache = null
    }

    companion object {
        /**
         * This is 600,000 ms. The lists use 120,000 ms.
         */
        private const val TTL_MS = 10 * 60 * 1000L
        private const val LIST_TTL_MS = 2 * 60 * 1000L
    }
}
