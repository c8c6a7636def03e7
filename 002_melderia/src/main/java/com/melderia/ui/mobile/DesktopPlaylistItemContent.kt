/*
 * Draws one row of a desktop playlist and wires its mouse input: plain, shift and ctrl clicks,
 * secondary press, double-click playback, long-press drag reordering and a per-row context menu.
 * DesktopPlaylistItemContent holds the list data together with mutable state handles (selection,
 * anchor, drag origin, drag offset, open menu, last click) that invoke reads and writes for the
 * row at the given index. Selection changes are written back to those handles, and reorders and
 * removals go through SharedPlaylist. Drag state lives in dragFrom and dragOffset, so the row
 * being dragged is recognised by comparing its index with dragFrom.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.onClick
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput

import com.melderia.AppContainer
import com.melderia.sync.SharedPlaylist
import com.melderia.ui.player.sizeWarning

import kotlin.math.roundToInt

/**
 * Every call to invoke shares these handles, so a change made through one row, such as a new
 * selection or an open menu, is seen by the others when they recompose.
 */
internal class DesktopPlaylistItemContent(
    private val items: List<String>,
    private val container: AppContainer,
    private val peerDurations: Map<String, Long>,
    private val dragFrom: MutableState<Int?>,
    private val localIndex: State<Int?>,
    private val mediaSource: State<MediaSource?>,
    private val availabilityKnown: Boolean,
    private val available: List<Boolean>,
    private val lastClick: LastClick,
    private val doubleClickMs: Long,
    private val playlist: List<String>,
    private val listState: LazyListState,
    private val shared: SharedPlaylist,
    private val room: State<com.melderia.sync.Room>,
    private val selected: MutableState<Set<Int>>,
    private val dragOffset: MutableFloatState,
    private val listFocus: FocusRequester,
    private val anchor: MutableState<Int?>,
    private val contextIndex: MutableState<Int?>,
) {
    @OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        // Only the row whose index matches dragFrom is treated as dragging; that flag drives both
        // zIndexSafe and the vertical translation below.
        val dragging = dragFrom.value == index
        val rowMeta =
            rememberPlaylistRowMeta(container, file, localIndex.value, peerDurations, mediaSource.value)
        Box {
            val playingIndex = room.value.playlistIndex
            val isPlaying = playingIndex != null && index == playingIndex

            val isInSelection = index in selected.value
            // While availability is unknown every row counts as available, and an index past the
            // end of available also falls back to true.
            val isAvailable = if (!availabilityKnown) true else {
                available.getOrElse(index) { true }
            }

            val sizeArt = sizeWarning(
                room.value,
                file
            )

            PlaylistRow(
                index = index,
                item = file,
                isCurrent = isPlaying,
                isSelected = isInSelection,
                isAvailable = isAvailable,
                sizeWarning = sizeArt,
                meta = rowMeta,
                modifier = Modifier
                    .zIndexSafe(dragging)
                    .graphicsLayer {
                        // The translation shows the drag distance not yet turned into whole-row
                        // moves, so the row follows the pointer between reorders.
                        translationY = if (dragging) dragOffset.floatValue else 0f
                    }
                    // Secondary press selects the row and opens its context menu
                    .onPointerEvent(PointerEventType.Press) { event ->
                        if (!event.buttons.isSecondaryPressed) return@onPointerEvent
                        listFocus.requestFocus()
                        // A row that is already selected keeps the current multi-row selection;
                        // any other row replaces it and becomes the anchor.
                        if (index !in selected.value) {
                            selected.value = setOf(index)
                            anchor.value = index
                        }
                        contextIndex.value = index
                    }
                    // Shift-click selects the range from the anchor
                    .onClick(keyboardModifiers = { isShiftPressed }) {
                        listFocus.requestFocus()
                        // With no anchor the range is just the clicked row; anchor 2 and a click
                        // on 5 give {2, 3, 4, 5}. The anchor is left alone, so further
                        // shift-clicks extend from the same row.
                        val start = minOf(anchor.value ?: index, index)
                        val end = maxOf(anchor.value ?: index, index)
                        selected.value = (start..end).toSet()
                    }
                    // Ctrl-click toggles the row in the selection
                    .onClick(keyboardModifiers = { isCtrlPressed }) {
                        listFocus.requestFocus()
                        selected.value = selected.value.toMutableSet().apply {
                            // add returns false when the index is already present, which turns it
                            // into a removal and gives the toggle.
                            if (!add(index)) remove(index)
                        }
                        anchor.value = index
                    }
                    // Plain click selects; a second click within doubleClickMs plays the item
                    .onClick(keyboardModifiers = { !isShiftPressed && !isCtrlPressed }) {
                        listFocus.requestFocus()
                        val now = System.currentTimeMillis()
                        // With doubleClickMs 400, a click on the same row at 1000 and again at
                        // 1300 is a double. lastClick is then reset to 1300, so a third click at
                        // 1600 also counts as a double.
                        val isDouble = lastClick.index == index && now - lastClick.time <= doubleClickMs
                        selected.value = setOf(index)
                        anchor.value = index
                        lastClick.index = index
                        lastClick.time = now
                        if (isDouble) {
                            container.player.castToTv(playlist, index)
                        }
                    }
                    .pointerInput(index, playlist.size) {
                        // Keying on index and playlist.size restarts the gesture detector when the
                        // row moves or the list length changes, so the lambdas never capture a
                        // stale index.
                        detectDragGesturesAfterLongPress(
                            onDragStart = {
                                selected.value = setOf(index)
                                anchor.value = index
                                dragFrom.value = index
                                dragOffset.floatValue = 0f
                            },
                            onDragCancel = { dragFrom.value = null; dragOffset.floatValue = 0f },
                            onDragEnd = { dragFrom.value = null; dragOffset.floatValue = 0f },
                            onDrag = { change, delta ->
                                change.consume()
                                val from = dragFrom.value ?: return@detectDragGesturesAfterLongPress
                                val avg = if (listState.layoutInfo.visibleItemsInfo.isNotEmpty())
                                    listState.layoutInfo.visibleItemsInfo.sumOf { it.size } /
                                        listState.layoutInfo.visibleItemsInfo.size else 64
                                dragOffset.floatValue += delta.y
                                val steps = (dragOffset.floatValue / avg).roundToInt()
                                if (steps != 0) {
                                    // The target is clamped to the playlist bounds, so a long drag
                                    // past either end stops at the first or last row.
                                    val to = (from + steps).coerceIn(0, playlist.size - 1)
                                    if (to != from) {
                                        shared.moveItem(from, to)
                                        // For a forward move from 2 to 4, selected index 2 becomes
                                        // 4, while 3 and 4 shift down to 2 and 3, so the selection
                                        // keeps pointing at the same entries after moveItem.
                                        selected.value = selected.value
                                            .map { i -> when (i) {
                                                from -> to
                                                in (if (to > from) from + 1..to else to until from) -> i - 1
                                                else -> i
                                            } }
                                            .toSet()
                                        // The anchor is remapped with the same rule as the
                                        // selection, so later shift-clicks still start from the
                                        // entry that was anchored.
                                        anchor.value = when (anchor.value) {
                                            from -> to
                                            in (if (to > from) from + 1..to else to until from) -> anchor.value!! - 1
                                            else -> anchor.value
                                        }
                                        // dragFrom follows the moved item, and the offset keeps
                                        // only the remainder, so 95 − 2×60 = −25 is left for the
                                        // next drag event.
                                        dragFrom.value = to
                                        dragOffset.floatValue -= steps * avg
                                    }
                                }
                            }
                        )
                    },
            )

            // Only the row whose index equals contextIndex shows its menu, and dismissing the menu
            // clears contextIndex so no row stays open.
            val menuOpen = contextIndex.value == index
            DropdownMenu(expanded = menuOpen, onDismissRequest = { contextIndex.value = null }) {
                // Playing from the menu also collapses the selection to this row, as a plain click
                // would.
                DropdownMenuItem(text = { Text("Reproducir") }, onClick = {
                    selected.value = setOf(index); anchor.value = index
                    container.player.castToTv(playlist, index)
                    contextIndex.value = null
                })
                // The selection and anchor move with the item only when moveItem returns true; the
                // item is disabled on the first row.
                DropdownMenuItem(text = { Text("Mover arriba") }, onClick = {
                    if (shared.moveItem(index, index - 1)) {
                        selected.value = setOf(index - 1); anchor.value = index - 1
                    }
                    contextIndex.value = null
                }, enabled = index > 0)
                // Mirrors the item above and is disabled on the last index of playlist.
                DropdownMenuItem(text = { Text("Mover abajo") }, onClick = {
                    if (shared.moveItem(index, index + 1)) {
                        selected.value = setOf(index + 1); anchor.value = index + 1
                    }
                    contextIndex.value = null
                }, enabled = index < playlist.lastIndex)
                // The removal is requested by the item's file string, not by its index.
                DropdownMenuItem(text = { Text("Quitar") }, onClick = {
                    shared.removeItem(file)
                    contextIndex.value = null
                })
            }
        }
    }
}
