package com.melderia.tracking

import com.melderia.Logger
import com.melderia.data.AppSettings
import com.melderia.data.SettingsStore
import com.melderia.media.EpisodeInfo
import com.melderia.media.MediaSourceException
import com.melderia.media.mal.MalAccount
import com.melderia.media.mal.MalAnime
import com.melderia.media.mal.MalClient
import com.melderia.media.mal.MalListStatus
import com.melderia.media.mal.MalListUpdate
import com.melderia.media.mal.MalMapping
import com.melderia.media.mal.MalMatch
import com.melderia.media.mal.MalMatcher
import com.melderia.media.mal.MalQueued
import com.melderia.media.mal.MalStatus
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * MyAnimeList tracking for the episode being played.
 */
class MalService(
    private val scope: CoroutineScope,
    private val store: SettingsStore,
    private val settings: StateFlow<AppSettings>,
    val client: MalClient,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val today: () -> String = { LocalDate.now().toString() },
) {
    private val catalog = MalCache(client, now)
    private val matcher = MalMatcher(catalog)
    private val publicMatcher = MalMatcher(MalCache(client, now), readLists = false) // signed out: the public search alone

    private val _state = MutableStateFlow<MalState>(if (client.configured) MalState.Idle else MalState.NotConfigured)
    val state = _state.asStateFlow()

    private val _notice = MutableStateFlow<MalNotice?>(null)
    val notice = _notice.asStateFlow()

    private var lastUndo: (() -> Unit)? = null

    private val _canUndo = MutableStateFlow(false)
    val canUndo = _canUndo.asStateFlow()

    private var playing: EpisodeInfo? = null
    private var matchJob: Job? = null
    private var watchedPending: EpisodeInfo? = null

    private val queueLock = Mutex()
    private var retryJob: Job? = null
    private var backoffMinutes = 1L

    init {
        // Persist refreshed tokens; if a refresh fails the session is revoked, so sign out.
        client.tokens = settings.value.mal?.tokens
        // A null token set means the refresh failed, which ends the session.
        client.onTokens = { fresh ->
            scope.launch {
                if (fresh != null) {
                    // Nothing is saved if the account was already cleared.
                    settings.value.mal?.let { store.saveMalAccount(it.copy(tokens = fresh)) }
                } else {
                    Logger.w(TAG, "MyAnimeList session has expired")
                    signOut(expired = true)
                }
            }
        }
        // A queue left from an earlier run is flushed at startup.
        if (signedIn && settings.value.malQueue.isNotEmpty()) scheduleRetry(0)
    }

    val signedIn: Boolean get() = client.tokens != null

    private fun setLastUndo(value: (() -> Unit)?) {
        lastUndo = value
        _canUndo.value = value != null
    }

    suspend fun signIn(code: String, verifier: String) {
        val tokens = client.exchange(code, verifier)
        val me = client.me()
        store.saveMalAccount(MalAccount(tokens, me.name, me.picture))
        Logger.i(TAG, "Signed in to MyAnimeList")
        rematch(playing)
        if (settings.value.malQueue.isNotEmpty()) scheduleRetry(0)
    }

    fun signOut(expired: Boolean = false) {
        client.tokens = null
        // Clearing the catalog keeps one account's list from showing under the next.
        catalog.clear()
        retryJob?.cancel()
        setLastUndo(null)
        watchedPending = null
        matchJob?.cancel()
        _state.value = if (client.configured) MalState.SignedOut else MalState.NotConfigured
        _notice.value = if (expired) MalNotice("Signed out of MyAnimeList; sign in again in Settings") else null
        // The stored account is cleared in the background because signOut isn't suspending.
        scope.launch { store.clearMal() }
    }

    // ---- playback --------------------------------------------------------

    fun playing(info: EpisodeInfo?) {
        // Repeated reports of the same episode don't restart matching or drop a pending watch.
        if (info == playing) return
        playing = info
        // A pending watch, and a question asked about it, belong to the previous episode and must not carry over.
        watchedPending = null
        if (_notice.value?.question == true) _notice.value = null
        rematch(info)
    }

    /** Re-matches the current playback. */
    fun refresh() = rematch(playing)

    private fun rematch(info: EpisodeInfo?) {
        matchJob?.cancel()
        _state.value = when {
            !client.configured -> MalState.NotConfigured
            !signedIn -> MalState.SignedOut
            info == null -> MalState.Idle
            info.seriesKey in settings.value.malIgnored -> MalState.Ignored(info)
            else -> MalState.Matching(info)
        }
        if (_state.value is MalState.Matching && info != null) {
            matchJob = scope.launch { _state.value = lookup(info) }
        }
    }

    /** The state for [info] given current library and cache contents; lookup failures become [MalState.Failed]. */
    suspend fun lookup(info: EpisodeInfo): MalState = try {
        when {
            !client.configured -> MalState.NotConfigured
            !signedIn -> MalState.SignedOut
            info.seriesKey in settings.value.malIgnored -> MalState.Ignored(info)
            else -> {
                val mapping = settings.value.malMappings[mappingKey(info)]
                when (val match = matcher.match(info, mapping)) {
                    null -> MalState.Idle
                    else -> when {
                        // The best guess comes first among the candidates, with duplicate ids
                        // dropped.
                        !match.sure -> MalState.Unsure(info, (listOf(match.anime) + match.candidates).distinctBy { it.id })
                        else -> MalState.Matched(info, match, catalog.anime(match.anime.id))
                    }
                }
            }
        }
    } catch (e: CancellationException) {
        // Rethrowing keeps a cancelled match from writing Failed over a newer state.
        throw e
    } catch (e: Exception) {
        MalState.Failed(info, e.message ?: "MyAnimeList lookup failed")
    }

    // ---- tracking --------------------------------------------------------

    /**
     * The match [info] is surely identified as, or null. Waits out any
     * in-flight match so the result is current.
     */
    suspend fun identify(info: EpisodeInfo): MalMatch? {
        if (!client.configured || info.seriesKey in settings.value.malIgnored) return null
        // Waits only when the in-flight match is for this same episode.
        if ((_state.value as? MalState.Matching)?.info == info) matchJob?.join()
        (_state.value as? MalState.Matched)?.takeIf { it.info == info }?.let { return it.match }
        // When signed out the separate publicMatcher is used, whose cache signOut never clears.
        val matcher = if (signedIn) this.matcher else publicMatcher
        val mapping = settings.value.malMappings[mappingKey(info)]
        return matcher.match(info, mapping)?.takeIf { it.sure }
    }

    /** Tracks [info] as watched, asking first when the settings say so. */
    fun watched(info: EpisodeInfo) {
        if (!client.configured || !signedIn || !settings.value.malAutoUpdate) return
        if (info.seriesKey in settings.value.malIgnored) return
        scope.launch {
            // Joining first means the state read below is the finished match for this episode.
            matchJob?.join() // don't race a match still in flight
            when (val s = _state.value) {
                is MalState.Matched -> if (s.info == info) {
                    if (settings.value.malAskFirst) {
                        _notice.value = MalNotice(
                            text = "Mark episode ${s.match.episode} of ${s.entry.title} watched on MyAnimeList?",
                            confirm = { scope.launch { record(s.entry, s.match.episode, automatic = true) } },
                        )
                    } else {
                        record(s.entry, s.match.episode, automatic = true)
                    }
                }
                is MalState.Unsure -> if (s.info == info) {
                    // Kept so choose() can still record this episode once the user picks an entry.
                    watchedPending = info
                    _notice.value = MalNotice(
                        text = "Which MyAnimeList entry is ${info.seriesName}? Pick it in the MyAnimeList panel",
                        pick = true,
                    )
                }
                else -> Unit
            }
        }
    }

    /** The user picked the correct entry for an unsure match. */
    fun choose(info: EpisodeInfo, anime: MalAnime, episode: Int) {
        val key = mappingKey(info)
        // The offset is the local episode minus the list episode: local episode 14 picked as
        // episode 2 stores 12. With no local episode number the offset is 0.
        val mapping = MalMapping(anime.id, (info.episode ?: episode) - episode)
        scope.launch {
            // Mappings are stored only while signed in.
            if (client.tokens != null) {
                store.saveMalMappings(settings.value.malMappings + (key to mapping))
            }
            _notice.value = null
            // An active match will set the state itself; writing Matched here would race it.
            if (matchJob?.isActive == true) return@launch // the match will land on its own
            if (info != playing) return@launch
            // If the state moved on from Unsure, the episode may already have been recorded.
            if (_state.value !is MalState.Unsure) return@launch // auto-matched meanwhile; don't double-track
            _state.value = MalState.Matched(info, MalMatch(anime, episode, true), anime)
            // Recording happens only if this episode finished while the match was unsure.
            if (settings.value.malAutoUpdate && watchedPending == info) {
                record(anime, episode, automatic = true)
            }
        }
    }

    // Search failures become an empty result, while findShows lets errors reach the caller.
    suspend fun search(query: String): List<MalAnime> = runCatching { client.search(query, 15) }.getOrDefault(emptyList())

    suspend fun findShows(query: String): List<MalAnime> =
        client.search(query, 20, true)

    /**
     * Removes [anime] from the user's MAL list. Returns whether the entry
     * was removed.
     */
    suspend fun remove(anime: MalAnime): Boolean {
        try {
            client.deleteStatus(anime.id)
            catalog.forget(anime.id)
            refreshState(anime.copy(myListStatus = null))
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _notice.value = MalNotice("MyAnimeList didn't remove ${anime.title}: ${e.message}")
            return false
        }
    }

    /** A status section of the user's list. */
    suspend fun myList(status: MalStatus, fresh: Boolean = false): List<Pair<MalAnime, MalListStatus?>> =
        catalog.list(status, fresh)

    suspend fun anime(id: Int): MalAnime = catalog.anime(id)

    fun ignore(seriesKey: String, ignored: Boolean, name: String = "") {
        scope.launch {
            // Un-ignoring removes the key but leaves its stored name in place.
            val set = if (ignored) settings.value.malIgnored + seriesKey else settings.value.malIgnored - seriesKey
            // Keep the series name beside its key.
            val names = if (ignored && name.isNotBlank())
                settings.value.malIgnoredNames + (seriesKey to name) else settings.value.malIgnoredNames
            store.saveMalIgnored(set, names)
            // The state changes only if the affected series is the one playing.
            playing?.takeIf { it.seriesKey == seriesKey }?.let { rematchAfterSave(it, ignored) }
        }
    }

    private fun rematchAfterSave(info: EpisodeInfo, ignored: Boolean) {
        if (ignored) {
            // Cancelling stops an in-flight lookup from overwriting Ignored.
            matchJob?.cancel()
            _state.value = MalState.Ignored(info)
        } else {
            _state.value = MalState.Matching(info)
            matchJob = scope.launch { _state.value = lookup(info) }
        }
    }

    /** Records [episode] against [anime] now, offering [lastUndo] as an immediate undo when [automatic]. */
    suspend fun record(anime: MalAnime, episode: Int, automatic: Boolean) {
        // Freshen the record first so progress isn't computed from stale data.
        val base = runCatching { client.anime(anime.id) }.getOrNull()?.also(catalog::put) ?: anime
        val before = base.myListStatus
        val update = progressUpdate(before, episode, base.numEpisodes, today()) ?: return
        send(base, update, before, automatic)
    }

    /** The user-driven edit path. */
    suspend fun update(anime: MalAnime, update: MalListUpdate): MalListStatus? {
        send(anime, update, anime.myListStatus, automatic = false)
        // Read from the catalog after the send, so a failed send still returns the entry's current
        // status.
        return catalog.anime(anime.id).myListStatus
    }

    /** Sends [update] in the background. */
    fun edit(anime: MalAnime, update: MalListUpdate) {
        scope.launch { send(anime, update, anime.myListStatus, automatic = false) }
    }

    internal suspend fun send(anime: MalAnime, update: MalListUpdate, before: MalListStatus?, automatic: Boolean) {
        try {
            val after = client.updateStatus(anime.id, update)
            val updated = anime.copy(myListStatus = after)
            catalog.put(updated)
            refreshState(updated)
            if (automatic) {
                // With no prior status there is nothing to restore, so undo only clears itself.
                val undo = before?.let(MalListUpdate::restoring)
                setLastUndo {
                    scope.launch {
                        // The undo is sent as non-automatic so it doesn't offer an undo of its own
                        // or replace the notice.
                        if (undo != null) send(updated, undo, after, automatic = false)
                        setLastUndo(null)
                    }
                }
                // The "/total" suffix appears only when the episode count is known.
                val of = anime.numEpisodes.takeIf { it > 0 }?.let { "/$it" } ?: ""
                // Name the completion when it actually happened, not just the bare number.
                val completed = after.statusValue == MalStatus.COMPLETED &&
                    before?.statusValue != MalStatus.COMPLETED
                val label = if (completed) "completed" else "ep ${after.watchedEpisodes}$of"
                _notice.value = MalNotice("MAL: ${anime.title} · $label", lastUndo)
            }
            // A successful write means the service is reachable again, so a waiting queue is
            // flushed at once.
            if (settings.value.malQueue.isNotEmpty()) scheduleRetry(0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: MediaSourceException) {
            // A 401 after sign-out is dropped without a notice or queueing.
            if (e.httpCode == 401 && !signedIn) return // signed out meanwhile
            if (!e.retryLater) {
                _notice.value = MalNotice("MyAnimeList didn't take the update: ${e.message}")
                return
            }
            // Only errors marked retryLater are queued; anything else is reported and lost.
            enqueue(MalQueued(anime.id, update))
            _notice.value = MalNotice("MyAnimeList can't be reached; the update will be sent later")
        }
    }

    fun undo() { lastUndo?.invoke() }
    fun dismissNotice() { _notice.value = null }

    /** Replaces the entry in [state] after an edit, when it is the one shown. */
    internal fun refreshState(updated: MalAnime) {
        val s = _state.value
        // Only a matched state showing the same entry is touched.
        if (s is MalState.Matched && s.entry.id == updated.id) {
            _state.value = s.copy(entry = updated)
        }
    }

    // ---- the offline queue -----------------------------------------------

    private suspend fun enqueue(item: MalQueued) {
        queueLock.withLock {
            // A newer progress update for the same anime replaces any queued one that also sets
            // watchedEpisodes; edits without progress are kept. The new item always goes last, so
            // send order is kept.
            store.saveMalQueue((settings.value.malQueue
                .filterNot { it.animeId == item.animeId && it.update.watchedEpisodes != null && item.update.watchedEpisodes != null }
                    + item))
            scheduleRetry(backoffMinutes)
        }
    }

    private fun scheduleRetry(minutes: Long) {
        // Only one retry is ever pending; a new schedule replaces the old one.
        retryJob?.cancel()
        retryJob = scope.launch {
            // Zero minutes runs the flush right away in a new coroutine.
            kotlinx.coroutines.delay(minutes * 60_000)
            flushQueue()
        }
    }

    /** Flushes the queue in order. */
    suspend fun flushQueue() {
        // While signed out the queue is kept untouched for the next sign-in.
        if (!signedIn) return
        queueLock.withLock {
            var queue = settings.value.malQueue
            while (queue.isNotEmpty()) {
                val next = queue.first()
                try {
                    client.updateStatus(next.animeId, next.update)
                    catalog.forget(next.animeId) // refetch, not the queued delta — catalog may be stale
                } catch (e: MediaSourceException) {
                    if (e.retryLater) {
                        // Each failed flush doubles the wait: 1, 2, 4, 8, 16, then 30 minutes at
                        // most.
                        backoffMinutes = (backoffMinutes * 2).coerceAtMost(30)
                        scheduleRetry(backoffMinutes)
                        // Leaving here keeps the failed item at the head of the stored queue, so
                        // the next flush retries it first.
                        return
                    }
                    // A rejected item must never wedge the queue behind it.
                    Logger.w(TAG, "Dropping a queued MyAnimeList update: ${e.message}")
                }
                queue = queue.drop(1)
                // The queue is saved after every item so an interrupted flush never resends what
                // already went through.
                store.saveMalQueue(queue)
            }
            // The backoff only resets once the whole queue has drained.
            backoffMinutes = 1
        }
    }

    companion object {
        private const val TAG = "MalService"

        /** Mapping keys carry the season, so every season of a show maps separately. */
        fun mappingKey(info: EpisodeInfo): String = "${info.seriesKey}|${info.season ?: 0}"

        /**
         * The update for watching [episode], or null when the list already
         * has it.
         *
         * A rewatch is tracked on the entry's rewatch counter:
         * - playing a completed entry again begins a rewatch;
         * - during a rewatch only progress past the current mark is reported;
         * - the final episode closes the rewatch out and bumps the rewatch count.
         *
         * Any other entry is handled normally below.
         */
        fun progressUpdate(
            before: MalListStatus?,
            episode: Int,
            total: Int,
            today: String,
        ): MalListUpdate? {
            // total is 0 when the episode count is unknown, so such a show never finishes here.
            // With total 12, episode 12 finishes but episode 11 does not.
            val finishing = total in 1..episode
            // Where the list stands before this play.
            val watched = before?.watchedEpisodes ?: 0
            // A null result means nothing is sent and no notice or undo is offered.
            return when {
                before?.statusValue == MalStatus.COMPLETED || before?.isRewatching == true -> when {
                    // This runs for a completed entry too, so replaying the last episode of a
                    // completed 12-episode show counts one more rewatch and leaves progress at 12.
                    finishing -> MalListUpdate(watchedEpisodes = total, isRewatching = false, timesRewatched = (before?.timesRewatched ?: 0) + 1)
                    // A completed show being played again begins a new rewatch.
                    before?.isRewatching != true -> MalListUpdate(watchedEpisodes = episode, isRewatching = true)
                    // Only report real progress: at or behind the current position,
                    // the mark is already there and a write would be noise.
                    episode > watched -> MalListUpdate(watchedEpisodes = episode)
                    else -> null
                }
                // Rewinding a forward watch leaves the entry untouched.
                episode <= watched && before?.statusValue == MalStatus.WATCHING -> null
                else -> {
                    // Progress never goes down: with 5 watched and episode 3 played on a
                    // non-watching entry, the update still writes 5.
                    val progress = maxOf(watched, episode)
                    // Completion needs a known total; with total 0 the status stays WATCHING at
                    // any progress.
                    val completed = total in 1..progress
                    MalListUpdate(
                        status = if (completed) MalStatus.COMPLETED else MalStatus.WATCHING,
                        watchedEpisodes = progress,
                        // Existing dates are never overwritten.
                        startDate = if (before?.startDate == null) today else null,
                        finishDate = if (completed && before?.finishDate == null) today else null,
                    )
                }
            }
        }
    }
}

// Transient failures worth retrying: no HTTP status, rate limiting, or a server error.
private val MediaSourceException.retryLater: Boolean
    get() = httpCode.let { it == null || it == 429 || it >= 500 }
