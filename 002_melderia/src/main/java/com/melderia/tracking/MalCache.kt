package com.melderia.tracking

import com.melderia.media.mal.MalAnime
import com.melderia.media.mal.MalCatalog
import com.melderia.media.mal.MalClient
import com.melderia.media.mal.MalListStatus
import com.melderia.media.mal.MalStatus
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory cache of the MAL anime the UI needs, resolving MAL ids on demand.
 * TTL-expiring with an injectable clock so the expiry logic is testable.
 */
class MalCache(
    private val client: MalClient,
    private val now: () -> Long,
    private val ttlMillis: Long = 24 * 60 * 60 * 1000L
) : MalCatalog {

    private class Entry(val anime: MalAnime, val at: Long)

    private val entries = ConcurrentHashMap<Int, Entry>()

    // MAL search, cached per normalized query so repeated lookups don't re-hit MAL.
    private val searches = ConcurrentHashMap<String, Pair<Long, List<MalAnime>>>()

    override suspend fun search(query: String): List<MalAnime> {
        /**
         * Only the key is normalized; MAL receives the query as typed, and its results serve every
         * spelling that normalizes the same.
         */
        val key = query.trim().lowercase()
        /**
         * An entry exactly ttlMillis old counts as expired.
         */
        searches[key]?.let { (at, hit) -> if (now() - at < ttlMillis) return hit }
        return client.search(query).also { searches[key] = now() to it }
    }

    // My MAL list, cached per status with a short TTL; `fresh` bypasses the cache.
    private val lists = ConcurrentHashMap<MalStatus, Pair<Long, List<Pair<MalAnime, MalListStatus>>>>()

    /** Metadata for [id], hitting MAL only when not cached (or expired). */
    override suspend fun anime(id: Int): MalAnime {
        entries[id]?.let { if (now() - it.at < ttlMillis) return it.anime }
        val fresh = client.anime(id)
        // Any miss here goes through put, which also empties the cached lists.
        put(fresh)
        return fresh
    }

    /** Seed/refresh a cache entry from a richer payload. */
    fun put(anime: MalAnime) {
        entries[anime.id] = Entry(anime, now())
        // The cached lists hold anime objects, so a seed must not leave them
        // serving the pre-seed copy for up to the list's TTL.
        lists.clear()
    }

    /** Drop a cached entry so the next [anime] re-hits MAL. */
    fun forget(id: Int) {
        entries.remove(id)
        // The list's anime objects are cached copies too.
        lists.clear()
    }

    /** Clear everything, e.g. so nothing fetched for one MAL account is served
     *  to another. */
    fun clear() { entries.clear(); searches.clear(); lists.clear() }

    /** The WATCHING bucket of the account's MAL list, cached with a short TTL. */
    override suspend fun watching(): List<Pair<MalAnime, MalListStatus>> = list(MalStatus.WATCHING)

    override suspend fun completed(): List<Pair<MalAnime, MalListStatus>> = list(MalStatus.COMPLETED)

    /** One status bucket of the account's MAL list; [fresh] skips the cache. */
    suspend fun list(status: MalStatus, fresh: Boolean = false): List<Pair<MalAnime, MalListStatus>> {
        // The list TTL is fixed at 10 minutes and does not follow ttlMillis.
        if (!fresh) lists[status]?.let { (at, hit) -> if (now() - at < 10 * 60 * 1000L) return hit }
        // A fresh fetch still replaces the cached bucket, so later non-fresh calls reuse it.
        return client.myList(status).also { lists[status] = now() to it }
    }
}
