/*
 * Builds the right-click dropdown items for one playlist row: run now, remove, move up, move down
 * and copy path. Run now hands contextIndex to contextMenuFirstAction. The other four items set
 * contextIndex to null first. The remove and move items then edit the shared playlist and rewrite
 * the selected set and anchor to match the new order.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.melderia.AppContainer
import com.melderia.sync.SharedPlaylist

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

@Composable
fun ColumnScope.DesktopPlaylistContextMenu(
    playlist: List<String>,
    container: AppContainer,
    index: Int,
    shared: SharedPlaylist,
    file: String,
    contextIndex: MutableState<Int?>,
    selected: MutableState<Set<Int>>,
    anchor: MutableState<Int?>,
) {
    // Desktopowe menu kontekstowe (dropdown wysuwany przy prawym kliknieciu).
    DropdownMenuItem(
        text = { Text("Uruchom teraz") },
        onClick = remember(playlist, container, index) {
            {
                contextMenuFirstAction(index, contextIndex, playlist, container)
            }
        },
    )
    DropdownMenuItem(
        text = { Text("Usuń z playlisty") },
        onClick = remember(shared, index) {
            {
                contextIndex.value = null
                // Removes the whole selection only when the clicked row is part of a multi-row
                // selection; otherwise only that row goes. For example, with {2,5} selected,
                // clicking 5 removes both, while clicking 7 removes only 7.
                val targets = if (index in selected.value && selected.value.size > 1) selected.value else setOf(index)
                shared.remove(targets)
                // After removal the old indices no longer point at the same rows, so the selection
                // and anchor are cleared.
                selected.value = emptySet()
                anchor.value = null
            }
        },
    )
    DropdownMenuItem(
        text = { Text("Przenieś w górę") },
        enabled = index > 0,
        onClick = remember(shared, index) {
            {
                contextIndex.value = null
                val moved = shared.shift(setOf(index), -1)
                // The selection follows the row to the indices that shift returns. The anchor
                // becomes the smallest of them, or null if the set is empty.
                selected.value = moved
                anchor.value = moved.minOrNull()
            }
        },
    )
    DropdownMenuItem(
        text = { Text("Przenieś w dół") },
        enabled = index < playlist.lastIndex,
        onClick = remember(shared, index) {
            {
                contextIndex.value = null
                val moved = shared.shift(setOf(index), 1)
                selected.value = moved
                anchor.value = moved.minOrNull()
            }
        },
    )
    // Kopiuje sciezke pliku do schowka systemowego.
    DropdownMenuItem(
        text = { Text("Kopiuj ścieżkę") },
        onClick = remember(file) {
            {
                contextIndex.value = null
                // Passing null as the owner means nothing is notified when another program later
                // replaces the clipboard contents.
                Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(file), null)
            }
        },
    )
}
