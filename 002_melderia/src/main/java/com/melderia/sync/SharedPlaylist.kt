package com.melderia.sync

import com.melderia.syncplay.Filenames

/**
 * The room's shared playlist, edited through the room: each edit sends the whole new list
 * (Syncplay `Set playlistChange`) and, when the playing entry moved, its new place
 * (`Set playlistIndex`), so every viewer sees the same order and the same entry playing.
 */
class SharedPlaylist(private val sync: SyncController) {
    private val room get() = sync.client?.state?.value ?: sync.room.value

    /**
     * Adds [names] before index [at] (at the end when null), leaving out names the playlist
     * already holds; returns how many were added.
     */
    fun add(names: List<String>, at: Int? = null): Int {
        val files = room.playlist
        val fresh = ArrayList<String>()
        for (name in names) if (files.none { Filenames.same(it, name) } && fresh.none { Filenames.same(it, name) }) fresh += name
        if (fresh.isEmpty()) return 0
        val pos = (at ?: files.size).coerceIn(0, files.size)
        edit(files.toMutableList().apply { addAll(pos, fresh) })
        return fresh.size
    }

    /** Removes the entries at [indices]. */
    fun remove(indices: Set<Int>) {
        val files = room.playlist
        if (indices.none { it in files.indices }) return
        edit(files.filterIndexed { i, _ -> i !in indices })
    }

    /**
     * Moves the entries at [indices] [delta] places up (negative) or down as one block, in their
     * order; a block at an end stays. Returns where they are now.
     */
    fun shift(indices: Set<Int>, delta: Int): Set<Int> {
        val files = room.playlist
        val picked = indices.filter { it in files.indices }.sorted()
        if (picked.isEmpty() || delta == 0) return picked.toSet()
        val step = if (delta < 0) maxOf(delta, -picked.first()) else minOf(delta, files.lastIndex - picked.last())
        if (step == 0) return picked.toSet()
        val rest = files.filterIndexed { i, _ -> i !in picked }.toMutableList()
        // The block goes where its first entry lands among the others.
        val at = picked.first() + step
        rest.addAll(at, picked.map { files[it] })
        edit(rest)
        return picked.indices.map { at + it }.toSet()
    }

    /** Moves the entry at [from] so that it ends up at index [to]. */
    fun move(from: Int, to: Int) {
        val files = room.playlist
        if (from !in files.indices || to !in files.indices || from == to) return
        edit(files.toMutableList().apply { add(to, removeAt(from)) })
    }

    /** Sends [files]; the playing entry keeps playing where it now stands. */
    private fun edit(files: List<String>) {
        val client = sync.client ?: return
        val s = client.state.value
        val current = s.currentPlaylistFile
        client.setPlaylist(files)
        val index = when {
            files.isEmpty() -> return
            current != null -> files.indexOfFirst { Filenames.same(it, current) }.takeIf { it >= 0 }
                ?: s.playlistIndex!!.coerceAtMost(files.lastIndex)
            else -> return
        }
        if (index != s.playlistIndex) client.setPlaylistIndex(index)
    }
}
