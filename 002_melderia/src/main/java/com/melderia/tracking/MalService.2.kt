/*
 * Publishes the outcome of show detection as a read-only state flow. A null episode resets it to
 * Idle. Otherwise detect sets Matching, searches the resolver on the given scope, and matchByTitle
 * turns the candidates into Failed, Matched or Unsure. A search writes only while its own Matching
 * object is still current, so a newer episode supersedes an older search.
 */
package com.melderia.tracking

import com.melderia.media.EpisodeInfo
import com.melderia.media.MediaSourceException
import com.melderia.media.mal.MalAnime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The MAL side of tracking: detects the playing show and exposes the result as [state].
 */
internal class MalService(
    private val scope: CoroutineScope,
    @Suppress("unused") private val settings: SettingsStore,
    private val resolver: MalResolver,
    @Suppress("unused") private val client: MalClient,
    private val toasts: ToastBus,
    @Suppress("unused") val listener: MalUpdateListener,
) {
    private val _state = MutableStateFlow<MalState>(MalState.Idle)
    val state = _state.asStateFlow()

    /** Playback moved to [info]: detect the show. */
    fun playing(info: EpisodeInfo?) {
        if (info == null) {
            _state.value = MalState.Idle
            return
        }
        detect(info)
    }

    /** Watch threshold crossed for [info]. */
    fun watched(info: EpisodeInfo) {}

    private fun detect(info: EpisodeInfo) {
        val matching = MalState.Matching(info)
        _state.value = matching
        scope.launch {
            try {
                val candidates = resolver.search(info.title)
                // This is a reference comparison, not equality. Matching is a data class, so a
                // later detection for an equal episode would compare equal, yet only the newest
                // instance may write its result.
                if (_state.value !== matching) return@launch
                matchByTitle(info, candidates)
            } catch (e: MediaSourceException) {
                // A failure from a superseded search is dropped rather than overwriting newer
                // state.
                if (_state.value === matching) {
                    _state.value = MalState.Failed(info, e.msg)
                }
            }
        }
    }

    /**
     * Zero candidates gives Failed and more than one gives Unsure with the full list. Only a
     * single candidate is mapped, through couriesFor.
     */
    private fun matchByTitle(info: EpisodeInfo, candidates: List<MalAnime>) {
        when {
            candidates.isEmpty() ->
                _state.value = MalState.Failed(info, "no match - retry or pick")
            candidates.size == 1 -> {
                val entry = candidates.first()
                val match = entry.couriesFor(info.title)
                // A null result gives Failed even with exactly one candidate.
                if (match == null) {
                    _state.value = MalState.Failed(info, "can't map the detected season to this title")
                } else {
                    _state.value = MalState.Matched(info, match, entry)
                }
            }
            else -> _state.value = MalState.Unsure(info, candidates)
        }
    }
}

// Transient failures worth retrying: no HTTP status, rate limiting, or a server error.
private val MediaSourceException.retryLater: Boolean
    get() = httpCode.let { it == null || it == 429 || it >= 500 }
