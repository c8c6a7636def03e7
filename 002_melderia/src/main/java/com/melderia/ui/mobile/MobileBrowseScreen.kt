package com.melderia.ui.mobile

import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberCoroutineScope
import com.melderia.media.MediaItemType
import com.melderia.sync.queueNextEpisode
import com.melderia.sync.queueRestOfSeason
import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.Filenames
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.media.MediaItem
import com.melderia.media.libraryLoadFailure
import com.melderia.ui.browse.openItem
import com.melderia.ui.nav.Navigator
import kotlinx.coroutines.CancellationException

/** A library, series, season or folder of a server: its children; a film or episode plays. */
@Composable
fun MobileBrowseScreen(container: AppContainer, nav: Navigator, item: MediaItem) {
    val source by container.mediaSource.collectAsStateWithLifecycle()
    var children by remember(item) { mutableStateOf<List<MediaItem>?>(null) }
    var error by remember(item) { mutableStateOf<String?>(null) }
    LaunchedEffect(item, source) {
        val s = source ?: return@LaunchedEffect
        error = null
        runCatching { s.children(item) }.onSuccess { children = it }.onFailure { if (it is CancellationException) throw it; error = libraryLoadFailure(it).message }
    }
    Column(Modifier.fillMaxSize().testTag("browse")) {
        MobileTopBar(item.seriesName?.let { "$it · ${item.name}" } ?: item.name, nav) {
            // In a room, the season's episode that is playing anchors "next episode" and "rest of season".
            val room by container.sync.roomView.collectAsStateWithLifecycle()
            val playing by container.playlist.nowPlaying.collectAsStateWithLifecycle()
            val scope = rememberCoroutineScope()
            val anchor = children.takeIf { item.type == MediaItemType.SEASON && room.status == ConnectionStatus.CONNECTED }
                ?.firstOrNull { e -> e.fileName != null && playing?.fileName?.let { Filenames.same(it, e.fileName) } == true }
            val s = source
            if (anchor != null && s != null) {
                val queue = { add: suspend () -> Unit ->
                    if (!container.playlist.addingAll) {
                        container.playlist.addingAll = true
                        scope.launch { add() }
                    }
                }
                TextButton({ queue { container.playlist.queueNextEpisode(s, anchor) } }, Modifier.testTag("queue_next_episode")) { Text("Play next episode") }
                TextButton({ queue { queueRestOfSeason(s, anchor, container.playlist, includeAnchor = false, playAnchor = false) } }, Modifier.testTag("queue_rest_of_season")) { Text("Rest of season") }
            }
        }
        ItemResults(container, nav, children, error, "Nothing here")
    }
}

/** Searches the signed-in servers; a result opens as on Home. */
@Composable
fun MobileSearchScreen(container: AppContainer, nav: Navigator, query: String) {
    val source by container.mediaSource.collectAsStateWithLifecycle()
    var text by remember { mutableStateOf(query) }
    var asked by remember { mutableStateOf(query) }
    var results by remember { mutableStateOf<List<MediaItem>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(asked, source) {
        val s = source ?: return@LaunchedEffect
        if (asked.isBlank()) return@LaunchedEffect
        error = null
        runCatching { s.search(asked) }.onSuccess { results = it }.onFailure { if (it is CancellationException) throw it; error = libraryLoadFailure(it).message }
    }
    Column(Modifier.fillMaxSize().testTag("search")) {
        MobileTopBar("Search", nav)
        OutlinedTextField(
            text, { text = it },
            Modifier.fillMaxWidth().padding(horizontal = 12.dp).testTag("search_input").onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown || e.key != Key.Enter) return@onPreviewKeyEvent false
                asked = text.trim()
                true
            },
            placeholder = { Text("Search your media servers (Enter)") }, singleLine = true,
        )
        if (source == null) EmptyMessage("Connect Jellyfin or Plex first")
        else ItemResults(container, nav, results.takeIf { asked.isNotBlank() } ?: if (asked.isBlank()) emptyList() else null, error,
            if (asked.isBlank()) "Type what to look for" else "Nothing found")
    }
}

@Composable
private fun ItemResults(container: AppContainer, nav: Navigator, items: List<MediaItem>?, error: String?, empty: String) {
    Box(Modifier.fillMaxSize()) {
        when {
            error != null -> EmptyMessage(error)
            items == null -> EmptyMessage("Loading…")
            items.isEmpty() -> EmptyMessage(empty)
            else -> MobileItemGrid(container, items, container.deviceKind, showServer = false) { openItem(container, nav, it) }
        }
    }
}
