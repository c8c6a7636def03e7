/*
 * Adds drag-to-reorder to one playlist row. The four handlers share the same dragFrom and
 * dragOffset state. A start records the row and zeroes the offset, each move adds its vertical
 * movement, and an end or a cancel clears both. Only the end handler changes the shared playlist,
 * the selection and the anchor.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.melderia.sync.SharedPlaylist

class DragGestureHandler(
    private val index: Int,
    private val dragFrom: MutableState<Int?>,
    private val dragOffset: MutableFloatState,
    private val listState: LazyListState,
    private val playlist: List<String>,
    private val shared: SharedPlaylist,
    private val selected: MutableState<Set<Int>>,
    private val anchor: MutableState<Int>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectDragGestures(
        DragStartHandler(index, dragFrom, dragOffset),
        DragEndHandler(index, listState, playlist, shared, dragOffset, selected, anchor, dragFrom),
        DragCancelHandler(dragFrom, dragOffset),
        DragOffsetHandler(dragOffset)
    )
}
