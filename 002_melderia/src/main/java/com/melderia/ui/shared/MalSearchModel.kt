package com.melderia.ui.shared

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melderia.media.mal.MalAnime
import com.melderia.media.mal.MalListStatus
import com.melderia.media.mal.MalListUpdate
import com.melderia.tracking.MalService
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * State for the show-level "find on MyAnimeList" flow: searching shows and making
 * whole-show list changes (add, switch status, bump watched count, drop).
 */
class MalSearchModel(
    private val mal: MalService,
    private val signedIn: () -> Boolean,
    private val scope: CoroutineScope,
) {
    var query by mutableStateOf("")
    var results by mutableStateOf<List<MalAnime>?>(null)
        private set
    var busy by mutableStateOf(false)
        private set

    /** Last search error, shown inline. */
    var error by mutableStateOf<String?>(null)
        private set

    /** Count of successful MAL writes made through this model. */
    var changes by mutableStateOf(0)
        private set

    val canChange: Boolean get() = signedIn()

    private var job: Job? = null

    fun search() {
        val q = query.trim()
        // Leaves results, busy and any running search untouched.
        if (q.length < MIN_QUERY) {
            error = "Type at least $MIN_QUERY letters"
            return
        }
        // Cancelling the previous search keeps an older, slower result from overwriting the newer
        // one.
        job?.cancel()
        error = null
        busy = true
        val mine = scope.launch {
            try {
                results = mal.findShows(q)
            } catch (e: CancellationException) {
                // Rethrown so a search cancelled by a newer one is not shown as an error.
                throw e
            } catch (e: Exception) {
                error = e.message ?: "Couldn't search MyAnimeList"
            }
        }
        job = mine
        // Only the latest search clears the busy flag; a cancelled older one must not.
        mine.invokeOnCompletion { if (job == mine) busy = false }
    }

    fun update(anime: MalAnime, update: MalListUpdate) {
        scope.launch {
            // A null status means the write did not go through, so results and the change count
            // stay as they are.
            val status = mal.update(anime, update) ?: return@launch
            replace(anime.id) { it.copy(myListStatus = status) }
            changes++
        }
    }

    /** Bump the entry's watched count by one. */
    fun watchedOneMore(anime: MalAnime) {
        val own = anime.myListStatus
        val next = (own?.watchedEpisodes ?: 0) + 1
        val today = LocalDate.now().toString()
        // With no list entry, next is 0 + 1 = 1. A plain count update is used whenever
        // progressUpdate gives null.
        update(anime, MalService.progressUpdate(own, next, anime.numEpisodes, today)
            ?: MalListUpdate(watchedEpisodes = next))
    }

    /** Drop the show from the user's MAL list. */
    fun remove(anime: MalAnime) {
        scope.launch {
            if (mal.remove(anime)) {
                // The show stays in the results, just without a list status.
                replace(anime.id) { it.copy(myListStatus = null) }
                changes++
            }
        }
    }

    private fun replace(id: Int, change: (MalAnime) -> MalAnime) {
        // Does nothing before the first search, while results is still null.
        results = results?.map { if (it.id == id) change(it) else it }
    }

    companion object {
        /** Minimum trimmed query length for a search. */
        const val MIN_QUERY = 3
    }
}
