/*
 * Links the currently playing episode to an AniList entry and writes watch progress to the
 * signed-in account. `playing` and `refresh` cancel any running match job, and the result of
 * `lookup` is published through `state`. `lookup` resolves the episode through a matcher built on
 * a cache of the user's list, and honours per-series mappings saved in settings. `watched` and
 * `choose` lead to `record`, which builds an `AniListUpdate` and sends it through `update`. A
 * failed write other than a 401 goes into a persisted queue, which `flushQueue` replays on a timer
 * with doubling backoff under `queueLock`, and one undo action plus a notice are exposed as
 * separate flows.
 */
package com.melderia.tracking

import com.melderia.Logger
import com.melderia.data.AppSettings
import com.melderia.data.SettingsStore
import com.melderia.media.EpisodeInfo
import com.melderia.media.MediaSourceException
import com.melderia.media.anilist.AniListAnime
import com.melderia.media.anilist.AniListClient
import com.melderia.media.anilist.AniListDate
import com.melderia.media.anilist.AniListEntryStatus
import com.melderia.media.anilist.AniListMatch
import com.melderia.media.anilist.AniListMatcher
import com.melderia.media.anilist.AniListQueued
import com.melderia.media.anilist.AniListStatus
import com.melderia.media.anilist.AniListTokens
import com.melderia.media.anilist.AniListUpdate
import com.melderia.media.mal.MalMapping
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * `now` gives epoch milliseconds and `today` must return an ISO date string, because `record`
 * parses it with `AniListDate.fromIso`. Both are constructor parameters so tests can fix the
 * clock.
 */
class AniListService(
    private val scope: CoroutineScope,
    private val store: SettingsStore,
    private val settings: StateFlow<AppSettings>,
    val client: AniListClient,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val today: () -> String = { LocalDate.now().toString() },
) {
    // The user id is read from settings on each call, so this cache follows sign-in and sign-out
    // without being rebuilt.
    private val catalog = AniListCache(client, { settings.value.anilist?.userId }, now)
    private val matcher = AniListMatcher(catalog)

    /**
     * Matcher for identification without an account: its cache has no user id,
     * so it carries no list entries.
     */
    private val publicMatcher = AniListMatcher(
        AniListCache(client, { null }, now)
    )

    // The initial state depends only on whether a client id is configured; sign-in is first
    // checked on the first rematch.
    private val _state = MutableStateFlow<AniListState>(
        if (client.configured) AniListState.Idle else AniListState.NotConfigured
    )
    val state: StateFlow<AniListState> = _state.asStateFlow()

    private val _notice = MutableStateFlow<MalNotice?>(null)
    val notice = _notice.asStateFlow()

    // Holds at most one restore action. It is only set through `setLastUndo`, so `canUndo` stays
    // in step with it.
    private var lastUndo: (() -> Unit)? = null

    // Needs both in-memory tokens and a stored account. During `signIn`, tokens are already set
    // before the account is saved, so this stays false until `saveAniListAccount` finishes.
    val signedIn: Boolean get() = client.tokens != null && settings.value.anilist != null

    private fun setLastUndo(value: (() -> Unit)?) {
        lastUndo = value
        _canUndo.value = value != null
    }

    private val _canUndo = MutableStateFlow(false)
    val canUndo = _canUndo.asStateFlow()

    private var playing: EpisodeInfo? = null
    // The lookup coroutine started by the last rematch; `identify` and `watched` join it to read a
    // settled state.
    private var matchJob: Job? = null
    // An episode that was watched while its match was unsure; `choose` consumes it once the user
    // picks an entry.
    private var watchedPending: EpisodeInfo? = null
    private val queueLock = Mutex()
    private var retryJob: Job? = null
    // Starts at 1 and, as traced in `flushQueue`, doubles on each failing replay up to 30 minutes;
    // a fully successful replay resets it to 1.
    private var backoffMinutes = 1L

    init {
        // Restore the saved session and replay anything still queued.
        client.tokens = settings.value.anilist?.tokens
        // Expiry is reported by the client, and sign-out runs in `scope` with `expired` set so the
        // user is told to sign in again.
        client.onExpired = { scope.launch { signOut(expired = true) } }
        if (signedIn && settings.value.anilistQueue.isNotEmpty()) {
            // A zero-minute delay replays the persisted queue right away at start-up.
            scheduleRetry(0)
        }
    }

    suspend fun signIn(tokens: AniListTokens) {
        // Set the token before the round trip so authentication is ready, but
        // validate against the API so a bad token never reaches persistence.
        client.tokens = tokens
        val account = try {
            client.viewer()
        } catch (e: Exception) {
            // Clearing the tokens on failure keeps a rejected token from being used by later
            // calls; the exception still reaches the caller.
            client.tokens = null
            throw e
        }
        store.saveAniListAccount(account)
        Logger.i(TAG, "Signed in to AniList as ${account.userName}")
        // Runs after the account is saved so that `signedIn` is true and the current item can
        // match against the new list.
        rematch(playing)
        if (settings.value.anilistQueue.isNotEmpty()) scheduleRetry(0)
    }

    suspend fun signInWithFragmentOrToken(input: String) {
        val trimmed = input.trim()
        // A URL fragment is tried first. Otherwise a string of at least 20 characters with no
        // spaces is taken as a bare token with a lifetime of 31,536,000,000 ms, which is 365 days.
        // Input such as "abc" fails both tests and throws.
        val tokens = client.parseFragment(trimmed)
            ?: trimmed
                .takeIf { it.length >= 20 && !it.contains(' ') }
                // A bare token is taken as valid for a year.
                ?.let { AniListTokens(it, now() + 31_536_000_000L) }
            ?: throw MediaSourceException("Invalid AniList token")
        signIn(tokens)
    }

    // Not suspending, so the stored account is cleared in a launched coroutine. The in-memory
    // tokens, cache, retry timer, undo and pending watch are dropped at once.
    fun signOut(expired: Boolean = false) {
        client.tokens = null
        catalog.clear()
        retryJob?.cancel()
        setLastUndo(null)
        watchedPending = null
        matchJob?.cancel()
        _state.value = if (client.configured) AniListState.SignedOut else AniListState.NotConfigured
        _notice.value = if (expired) MalNotice("Signed out of AniList; sign in again in Settings") else null
        scope.launch { store.clearAniList() }
    }

    fun playing(info: EpisodeInfo?) {
        // Uses equality, so reporting the same episode again does not restart a lookup.
        if (info == playing) return
        playing = info
        // A question asked about the previous item belongs to it.
        watchedPending = null
        // Only question notices are dropped; confirmations such as "Mapped …" stay visible.
        if (_notice.value?.question == true) _notice.value = null
        rematch(info)
    }

    /** Re-resolves the current item. */
    fun refresh() = rematch(playing)

    private fun rematch(info: EpisodeInfo?) {
        matchJob?.cancel()
        // The state is set at once, before any network call, so observers see `Matching` right
        // away. The checks run in order: configured, signed in, null item, ignored.
        _state.value = when {
            !client.configured -> AniListState.NotConfigured
            !signedIn -> AniListState.SignedOut
            info == null -> AniListState.Idle
            settings.value.anilistIgnored.contains(info.seriesKey) -> AniListState.Ignored(info)
            else -> AniListState.Matching(info)
        }
        if (_state.value !is AniListState.Matching || info == null) return
        matchJob = scope.launch {
            _state.value = lookup(info)
        }
    }

    // Repeats the guards of `rematch` because it is public and may be called directly.
    suspend fun lookup(info: EpisodeInfo): AniListState = try {
        when {
            !client.configured -> AniListState.NotConfigured
            !signedIn -> AniListState.SignedOut
            settings.value.anilistIgnored.contains(info.seriesKey) -> AniListState.Ignored(info)
            else -> {
                val mapping = settings.value.anilistMappings[mappingKey(info)]
                val match = matcher.match(info, mapping)
                when {
                    match == null -> AniListState.Idle
                    !match.sure -> {
                        // The best match goes first and duplicates by id are dropped. For example,
                        // a match with id 5 and candidates [5, 7] gives [5, 7].
                        val candidates = (listOf(match.anime) + match.candidates).distinctBy { it.id }
                        AniListState.Unsure(info, candidates)
                    }
                    else -> AniListState.Matched(info, match, catalog.anime(match.anime.id))
                }
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled `matchJob` never becomes a `Failed` state.
        throw e
    } catch (e: Exception) {
        AniListState.Failed(info, e.message ?: "AniList lookup failed")
    }

    /**
     * Identifies [info] on AniList without creating any list entry.
     * Returns null when AniList is off (no client id), ignored for the series, or no sure match is found.
     */
    suspend fun identify(info: EpisodeInfo): AniListMatch? {
        if (!client.configured || settings.value.anilistIgnored.contains(info.seriesKey)) return null

        // Wait for an in-flight lookup of the same item and reuse its result.
        (_state.value as? AniListState.Matching)?.takeIf { it.info == info }
            ?.let { matchJob?.join() }
        (_state.value as? AniListState.Matched)?.takeIf { it.info == info }
            ?.let { return it.match }

        // Without an account, the public matcher's cache has no list entries. Only a sure match is
        // returned in either case.
        val matcher = if (signedIn) this.matcher else publicMatcher
        val mapping = settings.value.anilistMappings[mappingKey(info)]
        return matcher.match(info, mapping)?.takeIf { it.sure }
    }

    fun watched(info: EpisodeInfo) {
        if (!client.configured || !signedIn ||
            !settings.value.anilistAutoUpdate ||
            settings.value.anilistIgnored.contains(info.seriesKey)
        ) return
        scope.launch {
            // Wait for an in-flight lookup so the state is settled.
            matchJob?.join()
            val current = _state.value
            when {
                current is AniListState.Matched && current.info == info -> {
                    if (settings.value.anilistAskFirst) {
                        // With ask-first on, nothing is written until the notice's action runs
                        // `record`. The question flag is false, so changing the item does not
                        // clear this notice.
                        _notice.value = MalNotice(
                            "Mark episode ${current.match.episode} of ${current.entry.title} watched on AniList?",
                            null,
                            false,
                            { scope.launch { record(current.entry, current.match.episode, automatic = true) } },
                        )
                    } else {
                        record(current.entry, current.match.episode, automatic = true)
                    }
                }
                // Auto-update must not guess; remember the episode until the user picks an entry.
                current is AniListState.Unsure && current.info == info -> {
                    watchedPending = info
                    // The question flag is true, so `playing` clears this notice when the item
                    // changes.
                    _notice.value = MalNotice(
                        "Which AniList entry is ${info.seriesName}? Pick it in the AniList panel",
                        null,
                        true,
                    )
                }
            }
        }
    }

    fun choose(info: EpisodeInfo, anime: AniListAnime, episode: Int) {
        val key = mappingKey(info)
        // The offset is the local episode number minus the chosen AniList episode. For example,
        // local episode 14 picked as AniList episode 2 gives an offset of 12. With no local
        // episode number, the offset is 0.
        val mapping = MalMapping(
            anime.id,
            (info.episode ?: episode) - episode,
        )
        scope.launch {
            try {
                store.saveAniListMapping(key, mapping)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _notice.value = MalNotice(
                    error.message ?: "Couldn't save the mapping of ${info.seriesName} to ${anime.title}"
                )
                // Nothing else runs when saving fails, so a pending watch stays pending.
                return@launch
            }
            _notice.value = MalNotice("Mapped ${info.seriesName} to ${anime.title}")
            // The item is only re-resolved if it is still the one playing.
            if (info == playing) rematch(info)
            if (watchedPending == info) {
                watchedPending = null
                // The pending watch is recorded with the episode the user chose, and the entry is
                // read from the catalog so it has current list data.
                record(catalog.anime(anime.id), episode, automatic = true)
            }
        }
    }

    // At most 20 results come back.
    suspend fun findShows(query: String): List<AniListAnime> = client.search(query, 20)

    suspend fun myList(status: AniListStatus): List<AniListAnime> =
        settings.value.anilist?.userId?.let { client.myList(it, status) }.orEmpty()

    /** Removes [anime] from the account list; false when there is no entry or the delete fails. */
    suspend fun remove(anime: AniListAnime): Boolean {
        val entryId = anime.listEntry?.id ?: return false
        // An entry id of zero or less is treated as no entry.
        if (entryId <= 0) return false
        return try {
            client.deleteEntry(entryId)
            catalog.invalidate(anime.id)
            // Clears the list entry in a `Matched` state for this anime, so the panel stops
            // showing it.
            updateMatched(anime.id, null)
            _notice.value = MalNotice("Removed ${anime.title} from AniList")
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _notice.value = MalNotice(e.message ?: "Couldn't remove ${anime.title} from AniList")
            false
        }
    }

    fun ignore(info: EpisodeInfo) {
        scope.launch {
            store.saveAniListIgnored(
                settings.value.anilistIgnored + info.seriesKey,
                settings.value.anilistIgnoredNames + (info.seriesKey to info.seriesName),
            )
            // Only the playing item's state changes; other items see the ignore on their next
            // lookup.
            if (info == playing) _state.value = AniListState.Ignored(info)
        }
    }

    fun unignore(seriesKey: String) {
        scope.launch {
            store.saveAniListIgnored(
                settings.value.anilistIgnored - seriesKey,
                settings.value.anilistIgnoredNames - seriesKey,
            )
            // Re-resolves only when the unignored series is the one playing.
            if (playing?.seriesKey == seriesKey) rematch(playing)
        }
    }

    fun undo() {
        // The restore action clears `lastUndo` itself, so a second call does nothing.
        lastUndo?.invoke()
    }

    fun dismissNotice() {
        _notice.value = null
    }

    /** Writes straight to AniList; a failed write other than a 401 joins the retry queue. */
    suspend fun update(anime: AniListAnime, update: AniListUpdate): AniListEntryStatus? =
        try {
            val saved = client.saveEntry(anime.id, update)
            catalog.invalidate(anime.id)
            // The saved status is patched into a matching `Matched` state, so no new lookup is
            // needed.
            updateMatched(anime.id, saved)
            saved
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A 401 is rethrown instead of queued, because a replay would fail the same way.
            // `httpCode` returns null for anything other than `MediaSourceException`.
            if (httpCode(e) == 401) throw e
            enqueue(AniListQueued(mediaId = anime.id, update = update))
            _notice.value = MalNotice("AniList unreachable; queued update for ${anime.title}")
            null
        }

    /** Records [episode] of [anime] as watched; an automatic update offers an undo. */
    private suspend fun record(anime: AniListAnime, episode: Int, automatic: Boolean) {
        val previous = anime.listEntry
        val progress = previous?.progress ?: 0
        val wasCompleted = previous?.statusValue == AniListStatus.COMPLETED
        val rewatching = previous?.statusValue == AniListStatus.REPEATING || wasCompleted
        val total = anime.episodes
        // After a completion the episode starts a rewatch; otherwise progress never goes back.
        val nextProgress = if (wasCompleted) episode else maxOf(progress, episode)
        // Only a CURRENT entry already at or past the episode is skipped. For example, progress 5
        // and episode 3 stays at 5 with no write.
        if (!wasCompleted && progress >= episode && previous?.statusValue == AniListStatus.CURRENT) return

        // A rewatch is status REPEATING plus the `repeat` counter.
        val completes = total > 0 && nextProgress >= total
        val date = AniListDate.fromIso(today())
        // A start date is only sent when the entry has none.
        val startedAt = if (previous?.startedAt != null) null else date
        val updateResult = update(
            anime,
            AniListUpdate(
                status = when {
                    completes -> AniListStatus.COMPLETED
                    rewatching -> AniListStatus.REPEATING
                    else -> AniListStatus.CURRENT
                },
                progress = nextProgress,
                repeat = if (completes && rewatching) (previous?.repeat ?: 0) + 1 else null,
                startedAt = startedAt,
                completedAt = if (completes) date else null,
            ),
        )
        // Null means the write was queued; no undo is offered for it.
        val saved = updateResult ?: return
        if (!automatic) return
        val restoreAction: () -> Unit = {
            setLastUndo(null)
            scope.launch {
                // With no earlier entry, undo deletes the one just created, using `saved` for its
                // id. Otherwise it writes back the earlier status, progress and repeat.
                if (previous == null) {
                    remove(anime.copy(listEntry = saved))
                } else {
                    update(
                        anime,
                        AniListUpdate(
                            status = previous.statusValue ?: AniListStatus.CURRENT,
                            progress = previous.progress,
                            repeat = previous.repeat,
                        ),
                    )
                }
            }
        }
        setLastUndo(restoreAction)
        // Gives either "Completed" or, for example, "Ep 5 of" before the title.
        val action = if (completes) "Completed" else "Ep $nextProgress of"
        _notice.value = MalNotice("AniList: $action ${anime.title}", restoreAction)
    }

    private fun updateMatched(mediaId: Int, entry: AniListEntryStatus?) {
        val current = _state.value as? AniListState.Matched ?: return
        // `entry.id` here is the anime's id, which is compared with the media id that was written.
        if (current.entry.id == mediaId) _state.value = current.copy(entry = current.entry.copy(listEntry = entry))
    }

    private suspend fun enqueue(item: AniListQueued) = queueLock.withLock {
        // Keeps one item per media, so a newer update replaces the older one and goes to the end.
        // The retry timer restarts at 1 minute.
        val queue = settings.value.anilistQueue.filterNot { it.mediaId == item.mediaId } + item
        store.saveAniListQueue(queue)
        scheduleRetry(1)
    }

    private fun scheduleRetry(minutes: Long) {
        // Cancelling first keeps a single retry timer alive.
        retryJob?.cancel()
        retryJob = scope.launch {
            delay(minutes * 60_000L)
            flushQueue()
        }
    }

    /** Replays queued updates; whatever still fails stays queued and is retried with backoff. */
    suspend fun flushQueue() {
        // The whole replay holds the lock, because it overwrites the stored queue with the
        // failures. An `enqueue` running in between would otherwise be lost.
        queueLock.withLock {
            val queue = settings.value.anilistQueue
            if (queue.isEmpty() || !signedIn) return@withLock
            // Items are tried in order and only failures are kept. Cancellation is rethrown so a
            // cancelled retry does not count as a failure.
            val failed = queue.filter { item ->
                runCatching {
                    client.saveEntry(item.mediaId, item.update)
                }.onFailure { if (it is CancellationException) throw it }.isFailure
            }
            store.saveAniListQueue(failed)
            if (failed.isNotEmpty()) {
                // After a reset, successive failures wait 2, 4, 8, 16 and then 30 minutes, since
                // 32 is capped at 30.
                backoffMinutes = (backoffMinutes * 2).coerceAtMost(30)
                scheduleRetry(backoffMinutes)
            } else {
                backoffMinutes = 1
            }
        }
    }

    private fun httpCode(e: Exception) = (e as? MediaSourceException)?.httpCode

    companion object {
        private const val TAG = "AniListService"

        fun mappingKey(info: EpisodeInfo) =
            if (info.season != null) "${info.seriesKey}#s${info.season}" else info.seriesKey
    }
}
