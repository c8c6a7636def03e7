/*
 * Finishes a drag on the playlist row at index. It works out the drop slot from the accumulated
 * vertical offset and the currently visible item layout. If that slot differs from the start, it
 * moves the item in the shared playlist and makes it the only selected row and the anchor. It then
 * clears the drag state.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.melderia.sync.SharedPlaylist

class DragEndHandler(
    private val index: Int,
    private val listState: LazyListState,
    private val playlist: List<String>,
    private val shared: SharedPlaylist,
    private val dragOffset: MutableFloatState,
    private val selected: MutableState<Set<Int>>,
    private val anchor: MutableState<Int>,
    private val dragFrom: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        // Move the dragged item to the slot it was dropped on and select it there
        val to = playlistDragTarget(
            index,
            dragOffset.floatValue,
            listState.layoutInfo.visibleItemsInfo,
            playlist.lastIndex
        )
        // A drop back onto the starting slot leaves the playlist, selection and anchor untouched.
        if (to != index) {
            shared.move(index, to)
            selected.value = setOf(to)
            anchor.value = to
        }
        // The drag state is cleared whether or not a move happened, so the next drag starts from a
        // zero offset.
        dragFrom.value = null
        dragOffset.floatValue = 0f
    }
}
