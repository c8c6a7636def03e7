/*
 * Shows the library tab: it loads every library of the current media source, then renders filter
 * chips, a sort menu and a grid of items. A keyed effect reloads the sections whenever the source
 * or the server checks change. It writes the results into loading, error and sign-in state, and a
 * chain of `when` branches reads that state to pick what to show. The selected library is kept by
 * its unique key and the sort by its enum name, so both survive recreation. Top-level helpers sort
 * items, build chip titles and make test tags from library keys.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.DeviceKind
import com.melderia.media.MediaItem
import com.melderia.media.MediaSource
import com.melderia.media.libraryLoadFailure
import com.melderia.ui.browse.openItem
import com.melderia.ui.browse.serverNameOf
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

const val LIBRARY_PREVIEW_COUNT = 8

/**
 * Library tab: filter chips for each library, a sort menu, and a grid of the selected library's items
 * (items of all libraries when none is selected).
 */
@Composable
fun MobileLibraryScreen(container: AppContainer, nav: Navigator, focusKey: String?, kind: DeviceKind) {
    // A null source means no server is connected, which resets all load state and shows the
    // connect message.
    val source by container.mediaSource.collectAsStateWithLifecycle()

    // The effect overwrites these four values on each load; the `when` below reads them in a fixed
    // priority order.
    var sections by remember { mutableStateOf<List<LibrarySection>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var needsSignIn by remember { mutableStateOf(false) }
    // Only used as an effect key, so each new value of the server checks triggers a fresh load.
    val serverChecks by container.serverChecks.collectAsStateWithLifecycle()

    // Selected library and sort are saved across recreation.
    var selectedLibraryKey by rememberSaveable { mutableStateOf(focusKey) }
    var sortName by rememberSaveable { mutableStateOf("TitleAsc") }
    // Records the last focusKey pushed into the selection, so a recreation with the same focusKey
    // keeps the user's chip choice and only a different focusKey replaces it.
    var appliedFocusKey by rememberSaveable { mutableStateOf(focusKey) }
    val sort = LibrarySort.entries.firstOrNull { it.name == sortName } ?: LibrarySort.TitleAsc

    LaunchedEffect(focusKey) {
        if (focusKey != appliedFocusKey) {
            appliedFocusKey = focusKey
            selectedLibraryKey = focusKey
        }
    }

    // A change to either key cancels the running load and starts another. Old sections are left in
    // place while loading, so the grid stays visible instead of flashing "Loading…".
    LaunchedEffect(source, serverChecks) {
        val s = source
        if (s == null) {
            sections = emptyList(); loading = false; error = null; needsSignIn = false; return@LaunchedEffect
        }
        loading = true; error = null; needsSignIn = false
        // Cancellation must be rethrown; otherwise runCatching would treat an effect cancelled by
        // a key change as a load error and clear the sections.
        runCatching { loadLibrarySections(s) }
            .onSuccess { sections = it }
            .onFailure { if (it is CancellationException) throw it; val failure = libraryLoadFailure(it); error = failure.message; needsSignIn = failure.needsSignIn; sections = emptyList() }
        loading = false
    }

    Column(Modifier.fillMaxSize().testTag("library")) {
        MobileTopBar("Library", nav, action = { TopSearchButton { nav.push(Screen.Search()) } })
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                source == null -> EmptyMessage("Connect Jellyfin or Plex first")
                // Loading and error messages only replace the content when there are no sections
                // to show, so a failed reload still shows the previous sections.
                loading && sections.isEmpty() -> EmptyMessage("Loading…")
                error != null && sections.isEmpty() ->
                    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The message fills what the button leaves, so the button shows below it.
                        Box(Modifier.weight(1f)) { EmptyMessage(error ?: "Couldn't load libraries") }
                        // Shown only when the failure reports that sign-in is needed; it opens the
                        // Servers screen.
                        if (needsSignIn) TextButton({ nav.push(Screen.Servers) }, Modifier.testTag("library_sign_in")) { Text("Fix sign-in in Servers") }
                    }
                sections.isEmpty() -> EmptyMessage("No libraries on this server")
                else -> {
                    // Copied into a local because a delegated property can't be smart-cast to
                    // non-null.
                    val current = source
                    Column(Modifier.fillMaxSize()) {
                        if (current != null) {
                            LibraryControls(
                                sections = sections,
                                source = current,
                                selectedKey = selectedLibraryKey,
                                onSelect = { selectedLibraryKey = it },
                                sort = sort,
                                onSort = { sortName = it.name },
                            )
                        }
                        // A null key, or a key for a library no longer loaded, gives null here and
                        // falls back to all items, matching when the "All" chip shows as selected.
                        val selected = sections.firstOrNull { it.library.uniqueKey == selectedLibraryKey }
                        // Items with the same uniqueKey are shown once when libraries are merged.
                        val selectedItems = (selected?.items ?: sections.flatMap { it.items }).distinctBy { it.uniqueKey }
                        val sorted = selectedItems.sortedForLibrary(sort)
                        Box(Modifier.weight(1f).fillMaxWidth()) {
                            when {
                                // A section's own error is shown only if that library produced no
                                // items.
                                selected?.error != null && sorted.isEmpty() -> EmptyMessage("Couldn't load: ${selected.error}")
                                sorted.isEmpty() -> EmptyMessage("Nothing here")
                                else -> MobileItemGrid(container, sorted, kind, selected == null) { openItem(container, nav, it) }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun LibraryControls(
    sections: List<LibrarySection>,
    source: MediaSource,
    selectedKey: String?,
    onSelect: (String?) -> Unit,
    sort: LibrarySort,
    onSort: (LibrarySort) -> Unit,
) {
    val libraries = sections.map { it.library }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a single library the chips are hidden, and the spacer keeps the sort button at the
        // right edge.
        if (sections.size > 1) {
            LibraryChips(
                sections = sections,
                source = source,
                libraries = libraries,
                selectedKey = selectedKey,
                onSelect = onSelect,
                modifier = Modifier.weight(1f),
            )
        } else {
            Spacer(Modifier.weight(1f))
        }
        LibrarySortButton(sort, onSort)
    }
}

@Composable
private fun LibraryChips(
    sections: List<LibrarySection>,
    source: MediaSource,
    libraries: List<MediaItem>,
    selectedKey: String?,
    onSelect: (String?) -> Unit,
    modifier: Modifier,
) {
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Also selected when selectedKey names no loaded library, the same case in which the grid
        // shows every item.
        FilterChip(
            selected = selectedKey == null || sections.none { it.library.uniqueKey == selectedKey },
            onClick = { onSelect(null) },
            label = { Text("All") },
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand).testTag("library_filter_all"),
        )
        sections.forEach { section ->
            FilterChip(
                selected = selectedKey == section.library.uniqueKey,
                onClick = { onSelect(section.library.uniqueKey) },
                label = { Text(libraryTitle(section.library, source, libraries), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand).testTag(libraryFilterTag(section.library)),
            )
        }
    }
}

@Composable
private fun LibrarySortButton(sort: LibrarySort, onSort: (LibrarySort) -> Unit) {
    // Local to this button, so the menu is not saved across recreation.
    var open by remember { mutableStateOf(false) }
    Box {
        // Tapping the button only opens the menu; the choice is made in the items below.
        TextButton({ open = true }, Modifier.pointerHoverIcon(PointerIcon.Hand).testTag("library_sort")) {
            Icon(Icons.Filled.SortByAlpha, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(sort.label, maxLines = 1, softWrap = false)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            LibrarySort.entries.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label) },
                    onClick = { open = false; onSort(option) },
                    modifier = Modifier.testTag("library_sort_${option.name}"),
                )
            }
        }
    }
}

/**
 * Loads each library in parallel and returns the sections in the order that libraries() gave.
 * Inside coroutineScope, a failure in one load cancels the others and is thrown to the caller.
 */
suspend fun loadLibrarySections(source: MediaSource): List<LibrarySection> = coroutineScope {
    source.libraries()
        .map { lib ->
            async { loadLibrarySection(source, lib) }
        }
        .awaitAll()
}

/**
 * Title sorts ignore case. For a missing year, MIN_VALUE under the descending sort and MAX_VALUE
 * under the ascending sort both put the item last. For example, years 2001, null and 1999 sorted
 * newest first give 2001, 1999, then null. Items with the same year are ordered by lowercase name.
 */
fun List<MediaItem>.sortedForLibrary(sort: LibrarySort): List<MediaItem> = when (sort) {
    LibrarySort.TitleAsc -> sortedBy { it.name.lowercase() }
    LibrarySort.TitleDesc -> sortedByDescending { it.name.lowercase() }
    LibrarySort.YearNewest -> sortedWith(compareByDescending<MediaItem> { it.year ?: Int.MIN_VALUE }.thenBy { it.name.lowercase() })
    LibrarySort.YearOldest -> sortedWith(compareBy<MediaItem> { it.year ?: Int.MAX_VALUE }.thenBy { it.name.lowercase() })
}

/**
 * A blank name shows as "Library". For two libraries named "Movies" whose servers are named A and
 * B, the titles become "Movies · A" and "Movies · B".
 */
fun libraryTitle(library: MediaItem, source: MediaSource, libraries: List<MediaItem>): String {
    val base = library.name.ifBlank { "Library" }
    val server = source.serverNameOf(library)
    // The server name only disambiguates libraries that share a name.
    return if (server != null && libraries.count { it.name == library.name } > 1) "$base · $server" else base
}

/**
 * Uses the same sanitized key as the filter chips, so both tags follow the same naming rules.
 */
fun librarySeeAllTag(library: MediaItem): String = "see_all_${libraryTag(library)}"

fun libraryFilterTag(library: MediaItem): String = "library_filter_${libraryTag(library)}"

/**
 * Replaces every character other than ASCII letters, digits and underscore with "_", so "jf:abc-1"
 * becomes "jf_abc_1".
 */
private fun libraryTag(library: MediaItem): String = library.uniqueKey.replace(Regex("[^A-Za-z0-9_]"), "_")
