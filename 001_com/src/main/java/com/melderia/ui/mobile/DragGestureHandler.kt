/*
 * Installs drag-to-reorder for one playlist row by passing four callback objects to
 * detectDragGestures. They share dragFromState and dragOffsetState. Start records the row and
 * zeroes the offset, and each move adds vertical distance. End or cancel then clears both, but end
 * first moves the row in the shared playlist and resets the selection.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.melderia.sync.SharedPlaylist

internal class DragGestureHandler(
    private val index: Int,
    private val dragFromState: MutableState<Int?>,
    private val dragOffsetState: MutableFloatState,
    private val listState: LazyListState,
    private val playlist: List<String>,
    private val shared: SharedPlaylist,
    private val selectedState: MutableState<Set<Int>>,
    private val anchorState: MutableState<Int?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The arguments are positional and match onDragStart, onDragEnd, onDragCancel and onDrag
        // in that order, so reordering them would swap their roles.
        detectDragGestures(
            DragStartAction(index, dragFromState, dragOffsetState),
            DragEndAction(
                index = index,
                listState = listState,
                playlist = playlist,
                shared = shared,
                dragOffsetState = dragOffsetState,
                selectedState = selectedState,
                anchorState = anchorState,
                dragFromState = dragFromState,
            ),
            DragCancelAction(dragFromState, dragOffsetState),
            DragChangeAction(dragOffsetState),
        )
    }
}
