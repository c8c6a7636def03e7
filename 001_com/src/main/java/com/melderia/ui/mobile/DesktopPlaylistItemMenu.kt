/*
 * Builds the context menu items for one playlist row: Play, Remove, Move up, Move down and Copy
 * path. Remove and the moves change the list through SharedPlaylist, then rewrite the selected set
 * and anchor shared with the row's click handlers. The Remove, move and copy handlers each first
 * set contextIndex to null.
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

// Items of the context menu shown for one entry of the desktop playlist.
internal class DesktopPlaylistItemMenu(
    private val playlist: List<String>,
    private val container: AppContainer,
    private val index: Int,
    private val shared: SharedPlaylist,
    private val file: String,
    private val contextIndex: MutableState<Int?>,
    private val selected: MutableState<Set<Int>>,
    private val anchor: MutableState<Int?>,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    fun invoke(scope: ColumnScope) {
        // The play action is kept across recompositions and rebuilt only when playlist, container
        // or index changes.
        val onPlay =
            remember(playlist, container, index) {
                PlayFromContextAction(
                    index = index,
                    contextIndexState = contextIndex,
                    playlist = playlist,
                    container = container,
                )
            }
        DropdownMenuItem(
            text = { Text("Play") },
            onClick = onPlay,
        )
        // selected.value is read at click time rather than at composition, so the current
        // selection decides what is removed.
        val onRemove =
            remember(index, shared) {
                {
                    contextIndex.value = null
                    // Removes the whole selection when the clicked entry belongs to a multi-selection.
                    val s =
                        if (index in selected.value &&
                            selected.value.size > 1
                        ) {
                            selected.value
                        } else {
                            setOf(index)
                        }
                    // With rows {2, 5} selected, removing row 5 removes both; removing row 3, or
                    // row 5 when only {5} is selected, removes one row.
                    shared.remove(s)
                    // Selection and anchor are cleared because the stored indices no longer match
                    // rows once entries are removed.
                    selected.value = emptySet()
                    anchor.value = null
                }
            }
        DropdownMenuItem(
            text = { Text("Remove") },
            onClick = onRemove,
        )
        val onMoveUp = remember(shared, index) {
            {
                contextIndex.value = null
                // The set returned by shift becomes the selection, and its smallest index becomes
                // the anchor; -1 moves toward the start.
                selected.value = shared.shift(setOf(index), -1)
                anchor.value = selected.value.minOrNull()
            }
        }
        DropdownMenuItem(
            text = { Text("Move up") },
            onClick = onMoveUp,
            enabled = index > 0,
        )
        val onMoveDown = remember(shared, index) {
            {
                contextIndex.value = null
                selected.value = shared.shift(setOf(index), 1)
                anchor.value = selected.value.minOrNull()
            }
        }
        DropdownMenuItem(
            text = { Text("Move down") },
            onClick = onMoveDown,
            enabled = index < playlist.lastIndex,
        )
        val onCopyPath = remember(file) {
            {
                contextIndex.value = null
                // Puts the path on the AWT system clipboard as plain text; the null owner
                // registers no callback for when the contents are replaced.
                Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(file), null)
            }
        }
        DropdownMenuItem(
            text = { Text("Copy path") },
            onClick = onCopyPath,
        )
    }
}
