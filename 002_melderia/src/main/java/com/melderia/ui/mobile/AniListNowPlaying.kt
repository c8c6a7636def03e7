/*
 * Shows what AniList makes of the episode that is playing, and lets the user act on it.
 * AniListNowPlaying reads the service's state flow and the saved settings, and draws one branch
 * per state. Most button presses go straight back to the service (ignore, unignore, refresh,
 * choose). Recording an episode goes through aniListLaunch, which runs the suspend update and
 * writes any failure into an error line under the panel. AniListPicker keeps its own query and
 * result list for the unsure case. The remaining helpers turn list status and show data into short
 * text lines.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.media.EpisodeInfo
import com.melderia.media.anilist.AniListAnime
import com.melderia.media.anilist.AniListStatus
import com.melderia.media.anilist.AniListUpdate
import com.melderia.tracking.AniListService
import com.melderia.tracking.AniListState
import com.melderia.ui.theme.AppColors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The episode playing now as AniList sees it: its match with "mark watched", the pick list when
 * unsure, retry when the lookup failed, and ignoring the series. [onChanged] follows a recorded
 * episode.
 */
@Composable
fun AniListNowPlaying(container: AppContainer, onSignIn: () -> Unit, onChanged: () -> Unit = {}) {
    val anilist = container.anilist
    val state by anilist.state.collectAsStateWithLifecycle()
    val settings by container.settings.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Holds the message of the last failed update across recompositions; aniListLaunch clears it
    // when the next run starts.
    val error = remember { mutableStateOf<String?>(null) }
    // The service stays Idle until something plays, signed in or not.
    val shown = if (state == AniListState.Idle && settings.anilist == null) AniListState.SignedOut else state
    Column(Modifier.fillMaxWidth().testTag("anilist_now_playing"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        when (val s = shown) {
            AniListState.NotConfigured -> Text("AniList isn't set up in this build", color = AppColors.textDim)
            AniListState.SignedOut -> {
                Text("Sign in to keep your list up to date as you watch", color = AppColors.textDim)
                TextButton(onClick = onSignIn, modifier = Modifier.testTag("anilist_now_sign_in")) { Text("Sign in") }
            }
            AniListState.Idle -> Text("Nothing matched: play an episode of a show to see it here", color = AppColors.textDim)
            is AniListState.Matching -> Text("Looking up ${episodeName(s.info)}…", color = AppColors.textDim)
            is AniListState.Matched -> {
                val episode = s.match.episode
                Text("${episodeName(s.info)} is episode $episode of ${s.entry.title}", modifier = Modifier.testTag("anilist_matched"))
                Text(s.entry.aniListSummary(), color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The entry is marked finished only when its known episode count falls in
                    // 1..episode. With 12 episodes, episode 12 gives COMPLETED and episode 11
                    // gives CURRENT; a count of 0 is never in the range, so such an entry stays
                    // CURRENT.
                    TextButton(onClick = {
                        val done = s.entry.episodes in 1..episode
                        aniListLaunch(scope, error) {
                            anilist.update(s.entry, AniListUpdate(if (done) AniListStatus.COMPLETED else AniListStatus.CURRENT, episode))
                            // Runs only after update returns; if update throws, this is skipped
                            // and the message lands in the error line.
                            onChanged()
                        }
                    }, modifier = Modifier.testTag("anilist_record")) { Text("Mark episode $episode watched") }
                    IgnoreButton(anilist, s.info)
                }
            }
            is AniListState.Unsure -> {
                Text("Which AniList entry is ${episodeName(s.info)}?", modifier = Modifier.testTag("anilist_unsure"))
                AniListPicker(container, s)
                IgnoreButton(anilist, s.info)
            }
            is AniListState.Ignored -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${s.info.seriesName} isn't tracked", color = AppColors.textDim, modifier = Modifier.weight(1f))
                TextButton(onClick = { anilist.unignore(s.info.seriesKey) }, modifier = Modifier.testTag("anilist_unignore")) { Text("Track it again") }
            }
            is AniListState.Failed -> {
                Text("${episodeName(s.info)}: ${s.message}", color = AppColors.error, modifier = Modifier.testTag("anilist_failed"))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { anilist.refresh() }, modifier = Modifier.testTag("anilist_retry")) { Text("Retry") }
                    IgnoreButton(anilist, s.info)
                }
            }
        }
        error.value?.let { Text(it, color = AppColors.error) }
    }
}

/** Stops tracking the series of [info] on AniList. */
@Composable
private fun IgnoreButton(anilist: AniListService, info: EpisodeInfo) {
    TextButton(onClick = { anilist.ignore(info) }, modifier = Modifier.testTag("anilist_ignore")) { Text("Don't track this series") }
}

/** The pick list for an unsure match: AniList's candidates, or the hits of a search for another entry. */
@Composable
private fun AniListPicker(container: AppContainer, unsure: AniListState.Unsure) {
    val scope = rememberCoroutineScope()
    // Keyed on the episode, so typed text survives recompositions while the same episode stays
    // unsure, and resets to the series name when another one plays.
    val query = remember(unsure.info) { mutableStateOf(unsure.info.seriesName) }
    // Keyed on the whole unsure state, so each new Unsure from the service replaces the shown list
    // with its own candidates.
    val results = remember(unsure) { mutableStateOf(unsure.candidates) }
    // Built again whenever the unsure state changes, so it always holds the current query and
    // results holders; it is passed as the Search button's click handler.
    val pickerSearch = remember(unsure) { AniListPickerSearch(scope, container, query, results) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(query.value, { query.value = it }, Modifier.weight(1f).testTag("anilist_pick_query"),
            label = { Text("Search AniList") }, singleLine = true)
        TextButton(onClick = pickerSearch, modifier = Modifier.testTag("anilist_pick_search")) { Text("Search") }
    }
    if (results.value.isEmpty()) Text("No entries found", color = AppColors.textDim)
    results.value.forEach { anime ->
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("anilist_pick_row")) {
            Column(Modifier.weight(1f)) {
                Text(anime.title)
                Text(anime.aniListDetails(), color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
            }
            // With no episode number in the file info, the pick is recorded against episode 1.
            TextButton(onClick = { container.anilist.choose(unsure.info, anime, unsure.info.episode ?: 1) },
                modifier = Modifier.testTag("anilist_pick")) { Text("This one") }
        }
    }
}

/** Runs [block] on [scope]; a failure, such as the 401 that signs out, goes to [error]. */
internal fun aniListLaunch(scope: CoroutineScope, error: MutableState<String?>, block: suspend () -> Unit) {
    scope.launch {
        // Clearing first means a message from an earlier attempt goes away as soon as a new one
        // starts.
        error.value = null
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is passed on rather than shown, so leaving the screen, which cancels
            // the remembered scope, never puts up a message.
            throw e
        } catch (e: Exception) {
            // An exception without a message still gives the user a line of text.
            error.value = e.message ?: "AniList didn't answer"
        }
    }
}

/** The list status as the screens name it. */
internal val AniListStatus.label: String
    get() = when (this) {
        // The when has no else branch, so a new AniListStatus value fails to compile until it gets
        // a label here.
        AniListStatus.CURRENT -> "Watching"
        AniListStatus.PLANNING -> "Plan to watch"
        AniListStatus.COMPLETED -> "Completed"
        AniListStatus.DROPPED -> "Dropped"
        AniListStatus.PAUSED -> "Paused"
        AniListStatus.REPEATING -> "Rewatching"
    }

/** "Watching · 3 of 12 watched", or "Not on your list". */
internal fun AniListAnime.aniListSummary(): String {
    val entry = listEntry ?: return "Not on your list"
    // An unknown count of 0 drops the total: progress 3 with 12 episodes gives "3 of 12 watched",
    // and with 0 episodes just "3 watched".
    val of = if (episodes > 0) " of $episodes" else ""
    // listOfNotNull drops a missing status, so a CURRENT entry reads "Watching · 3 of 12 watched"
    // and one with no status reads just "3 of 12 watched".
    return listOfNotNull(entry.statusValue?.label, "${entry.progress}$of watched").joinToString(" · ")
}

/** Format, year and episode count of the show, where known. */
internal fun AniListAnime.aniListDetails(): String =
    listOfNotNull(format, year?.toString(), episodes.takeIf { it > 0 }?.let { if (it == 1) "1 episode" else "$it episodes" }).joinToString(" · ")
