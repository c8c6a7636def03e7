/*
 * Finishes a row drag. It passes the start index, the summed offset, the visible rows and the last
 * index to playlistDragTarget, moves the row in the shared playlist only when the target differs,
 * and then clears the drag state.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.melderia.sync.SharedPlaylist

internal class DragEndAction(
    private val index: Int,
    private val listState: LazyListState,
    private val playlist: List<String>,
    private val shared: SharedPlaylist,
    private val dragOffsetState: MutableFloatState,
    private val selectedState: MutableState<Set<Int>>,
    private val anchorState: MutableState<Int?>,
    private val dragFromState: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        val target = playlistDragTarget(
            index,
            dragOffsetState.floatValue,
            listState.layoutInfo.visibleItemsInfo,
            playlist.lastIndex,
        )
        // Move the dragged row and make it the only selection.
        if (target != index) {
            shared.move(index, target)
            selectedState.value = setOf(target)
            anchorState.value = target
        }
        // This reset runs whether or not a move happened, so the next drag starts with no row and
        // a zero offset.
        dragFromState.value = null
        dragOffsetState.floatValue = 0f
    }
}
