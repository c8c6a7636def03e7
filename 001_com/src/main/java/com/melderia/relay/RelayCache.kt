package com.melderia.relay

import java.io.File
import kotlin.math.min

/**
 * Disk cache of files keyed by string, stored as ".part" files in [dir]; the
 * directory is wiped on creation. Eviction: 24h TTL, then capped (half the
 * free space, at least 256 MiB, at most 4 GiB), LRU by last access, never
 * evicting keys in use.
 */
class RelayCache(
    private val dir: File,
    private val capBytes: () -> Long = { defaultCap(dir) },
    private val maxAgeMs: Long = 24 * 60 * 60 * 1000L,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // The map starts empty, so leftover files from earlier runs are removed rather than left
    // untracked.
    init {
        if (dir.exists()) dir.deleteRecursively()
        dir.mkdirs()
    }

    companion object {
        const val BLOCK = 1L shl 20
        private const val MAX_CAP = 4L * 1024 * 1024 * 1024
        /**
         * 10 GiB usable gives 5 GiB, capped to 4 GiB; 300 MiB usable gives 150 MiB, raised to 256
         * MiB.
         */
        fun defaultCap(dir: File): Long =
            min(MAX_CAP, (dir.usableSpace / 2).coerceAtLeast(256L * 1024 * 1024))
    }

    private val files = LinkedHashMap<String, CachedFile>()
    private var seq = 0L

    /** Returns (and creates if needed) the cache file for a key of a given size. */
    fun open(key: String, size: Long, partialBlocks: Boolean = false): CachedFile = synchronized(this) {
        val existing = files[key]
        // A size or partialBlocks mismatch deletes the old file and its cached data before
        // replacing it.
        if (existing != null && existing.size == size && existing.partialBlocks == partialBlocks) {
            existing.lastUsed = now()
            return existing
        }
        files.remove(key)?.delete()
        val cf = CachedFile(File(dir, safe(key) + "-" + (seq++) + ".part"), size, now(), partialBlocks)
        files[key] = cf
        return cf
    }

    fun get(key: String): CachedFile? = synchronized(this) { files[key] }

    fun keys(): Set<String> = synchronized(this) { files.keys.toSet() }

    fun delete(key: String) {
        synchronized(this) {
            files.remove(key)?.delete()
        }
    }

    /** TTL eviction then LRU down to cap, never evicting [inUse] keys. */
    fun trim(inUse: Set<String> = emptySet()) = synchronized(this) {
        val cutoff = now() - maxAgeMs
        // The TTL counts from creation, not last use, so frequently read entries still expire.
        files.entries.filter { it.key !in inUse && it.value.created < cutoff }.forEach {
            it.value.delete(); files.remove(it.key)
        }
        val cap = capBytes()
        var total = files.values.sumOf { it.cachedBytes }
        if (total <= cap) return@synchronized
        val lru = files.entries.filter { it.key !in inUse }
            .sortedBy { it.value.lastUsed }
        // Can stay above cap when in-use keys alone exceed it.
        for (e in lru) {
            if (total <= cap) break
            total -= e.value.cachedBytes
            e.value.delete()
            files.remove(e.key)
        }
    }

    fun totalBytes(): Long = synchronized(this) { files.values.sumOf { it.cachedBytes } }

    private fun safe(key: String) = key.replace(Regex("[^A-Za-z0-9_-]"), "_").take(120)
}
