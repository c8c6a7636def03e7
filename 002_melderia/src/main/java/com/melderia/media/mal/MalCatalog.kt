package com.melderia.media.mal

/**
 * Read-only access to MAL anime data and a user's lists.
 */
interface MalCatalog {
    suspend fun search(query: String): List<MalAnime>
    /**
     * May return null, so callers must handle an id with no anime.
     */
    suspend fun anime(id: Int): MalAnime?

    /** The user's "watching" list. */
    suspend fun watching(): List<Pair<MalAnime, MalListStatus>>

    /**
     * The user's "completed" list. Empty by default.
     */
    suspend fun completed(): List<Pair<MalAnime, MalListStatus>> = emptyList()
}
