/*
 * Shows the room's shared playlist on the desktop as a scrollable, selectable, reorderable list,
 * with saving and loading of named playlists beneath it. DesktopPlaylistPanel reads the entries
 * from RoomState and draws each one through PlaylistRow. Right clicks, Shift, Ctrl and plain
 * clicks and drags on a row go to handlers that all share the remembered selection, anchor,
 * open-menu row and drag state. The plain-click handler also gets a LastClick and the platform's
 * double-click timeout. SavedPlaylists sits under the list, and clicking a saved one calls
 * loadSavedPlaylist, which replaces the room's playlist through the sync client.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.onClick
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.data.SavedPlaylist
import com.melderia.data.formatSavedPlaylistDate
import com.melderia.local.FileLocalLibrary
import com.melderia.sync.PlaylistStatus
import com.melderia.sync.addLocalFiles
import com.melderia.syncplay.RoomState
import com.melderia.ui.theme.AppColors
import java.io.File
import kotlinx.coroutines.launch

/** The last plain click on a playlist row, to tell a double click. */
class LastClick {
    /**
     * -1 matches no row, since row indices start at 0, so the very first click can never count as
     * a second one.
     */
    var index = -1
    var time = 0L

    /** Records a click on [index]; true when it is the second on that row within [ms]. */
    fun isSecond(index: Int, ms: Long, now: Long = System.currentTimeMillis()): Boolean {
        // Example with ms = 500: a click on row 3 at 1000 stores 3 and 1000. A click on row 3 at
        // 1300 gives 300 <= 500, so it is true. A click on row 4 at that time gives false and
        // stores 4. Clicks exactly ms apart still count.
        val second = this.index == index && now - time <= ms
        // A double click starts over, so a third click is a first one again.
        this.index = if (second) -1 else index
        // The time is stored after a double click too, though the cleared index keeps the next
        // click from matching.
        time = now
        return second
    }
}

/** The rows from [a] to [b], either way round. */
fun rangeOf(a: Int, b: Int): Set<Int> = (minOf(a, b)..maxOf(a, b)).toSet()

/**
 * Where the row at [index], dragged by [offsetY] pixels, is dropped: the visible row under its
 * middle, or the first or last visible row past either end, within 0..[lastIndex].
 */
fun playlistDragTarget(index: Int, offsetY: Float, visible: List<LazyListItemInfo>, lastIndex: Int): Int {
    // A dragged row scrolled out of view has no layout info, so the drop stays where it started.
    val row = visible.firstOrNull { it.index == index } ?: return index
    // Pixel position of the dragged row's centre in the list. Example: offset 100, size 40 and
    // offsetY 65 give 100 + 20 + 65 = 185.
    val middle = row.offset + row.size / 2f + offsetY
    // Takes the visible row whose span [offset, offset + size) holds the middle; 185 falls in a
    // row at offset 180 with size 40. With no hit, a middle above the first visible row picks that
    // row, otherwise the last. visible is not empty here, because it held the dragged row.
    val over = visible.firstOrNull { middle >= it.offset && middle < it.offset + it.size }
        ?: if (middle < visible.first().offset) visible.first() else visible.last()
    // The clamp keeps the result a real playlist index, even if the visible items include indices
    // past lastIndex.
    return over.index.coerceIn(0, lastIndex)
}

/** Plays the entry at [index] of the room's [playlist] for everyone. */
internal fun play(playlist: List<String>, container: AppContainer, index: Int) {
    // An out-of-range index, or no connected client, does nothing.
    if (index in playlist.indices) container.sync.client?.setPlaylistIndex(index)
}

/** Puts the saved playlist [p] in the room in place of its playlist, from its first entry. */
internal fun loadSavedPlaylist(container: AppContainer, p: SavedPlaylist) {
    // Without a sync client nothing is replaced and no message is posted.
    val client = container.sync.client ?: return
    // The whole room playlist is swapped first, and then entry 0 is chosen only when it exists,
    // since an empty list has no index 0.
    client.setPlaylist(p.entries)
    if (p.entries.isNotEmpty()) client.setPlaylistIndex(0)
    container.sync.postLocal("Loaded playlist \"${p.name}\" (${p.entries.size} entries)")
}

/** One entry of the room's playlist: the playing one bold with ▶, a missing one dimmed. */
@Composable
fun PlaylistRow(index: Int, item: String, isCurrent: Boolean, isSelected: Boolean, isAvailable: Boolean, modifier: Modifier = Modifier) {
    // A selected row gets the higher surface colour. The test tag carries the row index.
    Row(
        modifier.fillMaxWidth().background(if (isSelected) AppColors.surfaceHigh else AppColors.surface)
            .padding(horizontal = 8.dp, vertical = 6.dp).testTag("playlist_row_$index"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Numbers are shown from 1, so index 0 reads "1.".
        Text("${index + 1}.", color = AppColors.textDim, modifier = Modifier.padding(end = 8.dp))
        if (isCurrent) Icon(Icons.Filled.PlayArrow, "Playing", tint = AppColors.accent)
        // Shows only the last path segment, and falls back to the whole entry when File yields an
        // empty name.
        Text(
            File(item).name.ifEmpty { item },
            color = if (isAvailable) MaterialTheme.colorScheme.onSurface else AppColors.textDim,
            fontWeight = if (isCurrent) FontWeight.Bold else null,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
        // The "Not found" label comes from the caller's isAvailable, not from a check of the file
        // here.
        if (!isAvailable) Text("Not found", color = AppColors.error, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The room's shared playlist: add files from this device or links, play an entry for everyone
 * (double click), select with click, Shift-click and Ctrl-click, the right-click menu, drag to
 * reorder, scroll to the top, the current entry or the end, and saved playlists.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
internal fun DesktopPlaylistPanel(container: AppContainer, room: RoomState, modifier: Modifier = Modifier) {
    // The list is read from the room state on each composition, so indices in selection and drag
    // state refer to this snapshot.
    val playlist = room.playlist
    val shared = container.playlist.shared
    val status by container.playlist.status.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    val listFocus = remember { FocusRequester() }
    // Selection is a set of row indices. The anchor is the row that Shift ranges start from.
    val selected = remember { mutableStateOf(emptySet<Int>()) }
    val anchor = remember { mutableStateOf<Int?>(null) }
    // The row whose right-click menu is open, or null. Since a single value is compared with each
    // row's index, at most one menu shows.
    val contextIndex = remember { mutableStateOf<Int?>(null) }
    val dragFrom = remember { mutableStateOf<Int?>(null) }
    val dragOffset = remember { mutableFloatStateOf(0f) }
    val lastClick = remember { LastClick() }
    // The platform's double-click timeout, handed to the plain-click handler with lastClick.
    val doubleClickMs = LocalViewConfiguration.current.doubleTapTimeoutMillis
    val scope = rememberCoroutineScope()
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Opens the chooser at the first configured local folder, or with no start when there
            // is none, and turns each chosen path into a library URI. A cancelled dialog yields no
            // URIs, so nothing is launched.
            TextButton(onClick = {
                val start = container.local.folders.value.firstOrNull()?.path
                val uris = DesktopDialogs.chooseFiles("Add to the room's playlist", start).map { FileLocalLibrary.uriOf(File(it).toPath()) }
                if (uris.isNotEmpty()) scope.launch { container.playlist.addLocalFiles(uris, null) }
            }, modifier = Modifier.testTag("playlist_add_files")) { Text("Add files") }
            // An empty weighted row pushes the three scroll buttons to the right edge.
            Row(Modifier.weight(1f)) {}
            // The scroll-to-top and scroll-to-end buttons are disabled on an empty playlist, and
            // the playing-entry button whenever the room has no current index.
            IconButton(onClick = { scope.launch { ScrollToTopTask(listState).run() } }, enabled = playlist.isNotEmpty()) {
                Icon(Icons.Filled.KeyboardArrowUp, "Scroll to the top")
            }
            IconButton(onClick = { room.playlistIndex?.let { scope.launch { ScrollToTargetTask(listState, it).run() } } },
                enabled = room.playlistIndex != null) {
                Icon(Icons.Filled.PlayArrow, "Scroll to the playing entry")
            }
            IconButton(onClick = { scope.launch { ScrollToLastTask(listState, playlist.lastIndex).run() } }, enabled = playlist.isNotEmpty()) {
                Icon(Icons.Filled.KeyboardArrowDown, "Scroll to the end")
            }
        }
        if (playlist.isEmpty()) {
            Text("The room's playlist is empty. Add files, drop them on the window or add a link.", color = AppColors.textDim,
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
        }
        // The file name reported by a NotFound status, otherwise null.
        val missing = (status as? PlaylistStatus.NotFound)?.fileName
        LazyColumn(Modifier.fillMaxWidth().weight(1f).focusRequester(listFocus).focusable().testTag("playlist_list"), state = listState) {
            // The key lambda joins index and name, for example 2 and "a.mkv" give "2/a.mkv", so
            // the same file at two positions still gets two keys.
            items(playlist.size, key = IndexedItemKey({ i, name: String -> "$i/$name" }, playlist)::invoke) { index ->
                val file = playlist[index]
                val dragging = dragFrom.value == index
                Box {
                    // Only the current entry can show as missing, and only when its text equals
                    // the NotFound file name. A row being dragged gets zIndex 1 so it draws over
                    // its neighbours. The three onClick filters split Shift, multi-select and
                    // plain clicks.
                    PlaylistRow(
                        index, file, isCurrent = index == room.playlistIndex, isSelected = index in selected.value,
                        isAvailable = !(index == room.playlistIndex && missing == file),
                        modifier = Modifier.zIndex(if (dragging) 1f else 0f)
                            .graphicsLayer(DragGraphicsLayer(dragging, dragOffset))
                            .onPointerEvent(PointerEventType.Press, onEvent = SelectOnRightClickHandler(listFocus, index, selected, anchor, contextIndex))
                            .onClick(keyboardModifiers = IsShiftPressed, onClick = RangeSelectOnShiftClick(listFocus, index, anchor, selected))
                            .onClick(keyboardModifiers = MultiSelectModifier, onClick = ToggleSelectionOnClick(listFocus, index, selected, anchor))
                            .onClick(keyboardModifiers = IsPlainClick,
                                onClick = SingleSelectOnClick(listFocus, index, lastClick, doubleClickMs, selected, anchor, playlist, container))
                            .pointerInput(index, playlist, DragGestureHandler(index, dragFrom, dragOffset, listState, playlist, shared, selected, anchor)),
                    )
                    // Dismissing the menu goes through CloseContextMenuAction with the shared
                    // contextIndex state.
                    DropdownMenu(expanded = contextIndex.value == index, onDismissRequest = CloseContextMenuAction(contextIndex)) {
                        DesktopPlaylistItemMenu(playlist, container, index, shared, file, contextIndex, selected, anchor).invoke(this)
                    }
                }
            }
        }
        // Saved playlists are given the current snapshot, so saving stores what the list shows.
        SavedPlaylists(container, playlist)
    }
}

/** "Save playlist" under a name (blank: the date and first file) and "Load playlist" with rename and delete. */
@Composable
private fun SavedPlaylists(container: AppContainer, playlist: List<String>) {
    val scope = rememberCoroutineScope()
    // Until the settings store emits, the list starts empty and reads as "No saved playlists yet."
    // when shown.
    val saved by container.settingsStore.savedPlaylists.collectAsStateWithLifecycle(emptyList())
    val saveName = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val showingSaved = remember { mutableStateOf(false) }
    val renamingId = remember { mutableStateOf<String?>(null) }
    val renameText = remember { mutableStateOf("") }
    Row {
        // Save and Load each close the other, so at most one of the name field and the saved list
        // is open. Save is disabled while the playlist is empty.
        TextButton(onClick = { saving.value = !saving.value; showingSaved.value = false }, enabled = playlist.isNotEmpty(),
            modifier = Modifier.testTag("playlist_save")) { Text("Save playlist", maxLines = 1) }
        TextButton(onClick = { showingSaved.value = !showingSaved.value; saving.value = false },
            modifier = Modifier.testTag("playlist_load")) { Text("Load playlist", maxLines = 1) }
    }
    if (saving.value) Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(saveName.value, { saveName.value = it }, Modifier.weight(1f).testTag("playlist_save_name"),
            placeholder = { Text("Name (blank: today and the first file)") }, singleLine = true)
        // The name is cleared only after savePlaylistAndNotify returns. That helper also gets the
        // saving and showingSaved states.
        TextButton(onClick = {
            scope.launch { savePlaylistAndNotify(container, playlist, saveName, saving, showingSaved); saveName.value = "" }
        }, modifier = Modifier.testTag("playlist_save_confirm")) { Text("Save") }
    }
    // While the saved list is hidden, nothing below the buttons is drawn.
    if (!showingSaved.value) return
    if (saved.isEmpty()) Text("No saved playlists yet.", color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
    // The playlist whose id matches renamingId shows a text field in place of its row, so only one
    // is renamed at a time.
    saved.forEach { p ->
        if (renamingId.value == p.id) Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(renameText.value, { renameText.value = it }, Modifier.weight(1f), singleLine = true)
            TextButton(onClick = { scope.launch { renameSavedPlaylistAndClear(container, p.id, renameText, renamingId) } }) { Text("Rename") }
            // Cancel only leaves rename mode. The typed text stays in renameText until the next
            // Rename click overwrites it.
            TextButton(onClick = { renamingId.value = null }) { Text("Cancel") }
        } else Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("saved_playlist")) {
            // A single click on the name and details loads the playlist into the room at once,
            // with no confirmation.
            Column(Modifier.weight(1f).clickable { loadSavedPlaylist(container, p) }) {
                Text(p.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Joins the date and the entry count with " · ", and drops an empty date. For
                // example, an empty date and 12 entries give "12 entries".
                Text(listOf(formatSavedPlaylistDate(p.createdAt), "${p.entries.size} entries").filter { it.isNotEmpty() }.joinToString(" · "),
                    color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { renameText.value = p.name; renamingId.value = p.id }) { Text("Rename") }
            // Deletion runs in the composable's scope, so a delete still running stops if this
            // section leaves composition.
            TextButton(onClick = { scope.launch { DeletePlaylistTask(container, p.id).run() } }) { Text("Delete", color = AppColors.error) }
        }
    }
}
