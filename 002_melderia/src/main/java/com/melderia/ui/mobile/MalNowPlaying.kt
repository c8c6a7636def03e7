package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.melderia.media.mal.MalAnime
import com.melderia.tracking.MalNotice
import com.melderia.tracking.MalService
import com.melderia.tracking.MalState
import com.melderia.ui.shared.details
import com.melderia.ui.shared.listSummary
import com.melderia.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The episode playing now as MyAnimeList sees it: its match with "mark watched", the pick list
 * when unsure, retry when the lookup failed, and ignoring the series. The hub and the room panel's
 * MAL tab both show it; [onSignIn] adds a sign-in button, [onChanged] follows a recorded episode.
 */
@Composable
fun MalNowPlaying(container: AppContainer, onSignIn: (() -> Unit)? = null, onChanged: () -> Unit = {}) {
    val mal = container.mal
    val state by mal.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().testTag("mal_now_playing"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        when (val s = state) {
            MalState.NotConfigured -> Text("MyAnimeList isn't set up in this build", color = AppColors.textDim)
            MalState.SignedOut -> {
                Text(if (onSignIn != null) "Sign in to keep your list up to date as you watch"
                    else "Sign in to MyAnimeList in Settings › Anime lists to keep your list up to date", color = AppColors.textDim)
                if (onSignIn != null) TextButton(onClick = onSignIn, modifier = Modifier.testTag("mal_now_sign_in")) { Text("Sign in") }
            }
            MalState.Idle -> Text("Nothing matched: play an episode of a show to see it here", color = AppColors.textDim)
            is MalState.Matching -> Text("Looking up ${episodeName(s.info)}…", color = AppColors.textDim)
            is MalState.Matched -> {
                Text("${episodeName(s.info)} is episode ${s.match.episode} of ${s.entry.title}", modifier = Modifier.testTag("mal_matched"))
                Text(s.entry.listSummary(), color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { scope.launch { malEntryRecord(mal, s.entry, s, onChanged) } }, modifier = Modifier.testTag("mal_record")) {
                        Text("Mark episode ${s.match.episode} watched")
                    }
                    IgnoreButton(mal, s.info)
                }
            }
            is MalState.Unsure -> {
                Text("Which MyAnimeList entry is ${episodeName(s.info)}?", modifier = Modifier.testTag("mal_unsure"))
                MalPicker(container, s)
                IgnoreButton(mal, s.info)
            }
            is MalState.Ignored -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${s.info.seriesName} isn't tracked", color = AppColors.textDim, modifier = Modifier.weight(1f))
                TextButton(onClick = { mal.ignore(s.info.seriesKey, false) }, modifier = Modifier.testTag("mal_unignore")) { Text("Track it again") }
            }
            is MalState.Failed -> {
                Text("${episodeName(s.info)}: ${s.message}", color = AppColors.error, modifier = Modifier.testTag("mal_failed"))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { mal.refresh() }, modifier = Modifier.testTag("mal_retry")) { Text("Retry") }
                    IgnoreButton(mal, s.info)
                }
            }
        }
    }
}

/** Stops tracking the series of [info], under its name. */
@Composable
private fun IgnoreButton(mal: MalService, info: EpisodeInfo) {
    TextButton(onClick = { mal.ignore(info.seriesKey, true, info.seriesName) }, modifier = Modifier.testTag("mal_ignore")) {
        Text("Don't track this series")
    }
}

/** The pick list for an unsure match: MyAnimeList's candidates, or the hits of a search for another entry. */
@Composable
private fun MalPicker(container: AppContainer, unsure: MalState.Unsure) {
    val scope = rememberCoroutineScope()
    val query = remember(unsure.info) { mutableStateOf(unsure.info.seriesName) }
    val results = remember(unsure) { mutableStateOf(unsure.candidates) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(query.value, { query.value = it }, Modifier.weight(1f).testTag("mal_pick_query"),
            label = { Text("Search MyAnimeList") }, singleLine = true)
        TextButton(onClick = { malPickerSearchFunction(scope, container, query, results) }, modifier = Modifier.testTag("mal_pick_search")) {
            Text("Search")
        }
    }
    if (results.value.isEmpty()) Text("No entries found", color = AppColors.textDim)
    results.value.forEach { anime ->
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("mal_pick_row")) {
            Column(Modifier.weight(1f)) {
                Text(anime.title)
                Text(anime.details(), color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { container.mal.choose(unsure.info, anime, unsure.info.episode ?: 1) },
                modifier = Modifier.testTag("mal_pick")) { Text("This one") }
        }
    }
}

/** Searches MyAnimeList for the picker's [query] and puts the hits in [results]; a failed search gives none. */
internal fun malPickerSearch(
    scope: CoroutineScope,
    container: AppContainer,
    query: MutableState<String>,
    results: MutableState<List<MalAnime>>,
) {
    scope.launch { results.value = container.mal.search(query.value) }
}

/**
 * The tracking notice: its text with Undo, Yes/No for a question, or a pointer to the pick list;
 * it hides by itself after its [com.melderia.tracking.MalNotice.showMillis].
 */
@Composable
fun MalNoticeCard(mal: MalService) = MalNoticeCard(mal.notice) { malNoticeCardDismiss(mal) }

/** The same card for any tracker's [notices] (AniList's too), [dismiss] hiding the notice. */
@Composable
fun MalNoticeCard(notices: StateFlow<MalNotice?>, dismiss: () -> Unit) {
    val current by notices.collectAsStateWithLifecycle()
    val notice = current ?: return
    LaunchedEffect(notice) {
        delay(notice.showMillis)
        if (notices.value == notice) dismiss()
    }
    Card(Modifier.fillMaxWidth().testTag("mal_notice"), colors = CardDefaults.cardColors(containerColor = AppColors.surface)) {
        Column(Modifier.padding(12.dp)) {
            Text(notice.text)
            if (notice.pick) Text("Pick the entry under Now playing", color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
            Row {
                notice.undo?.let { undo ->
                    TextButton(onClick = { undo(); dismiss() }, modifier = Modifier.testTag("mal_notice_undo")) { Text("Undo") }
                }
                notice.confirm?.let { confirm ->
                    TextButton(onClick = { confirm(); dismiss() }, modifier = Modifier.testTag("mal_notice_yes")) { Text("Yes") }
                }
                TextButton(onClick = dismiss, modifier = Modifier.testTag("mal_notice_dismiss")) {
                    Text(if (notice.confirm != null) "No" else "Dismiss")
                }
            }
        }
    }
}

/** The room panel's MAL tab: the notice and the episode playing now. */
@Composable
internal fun MalRoomTab(container: AppContainer) {
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 8.dp).testTag("room_mal"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        MalNoticeCard(container.mal)
        MalNowPlaying(container)
    }
}

/** "Show S2 E5", with what of the season and episode is known. */
internal fun episodeName(info: EpisodeInfo): String =
    listOfNotNull(info.seriesName, info.season?.let { "S$it" }, info.episode?.let { "E$it" }).joinToString(" ")
