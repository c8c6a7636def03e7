/*
 * Adds up the vertical drag distance in a shared float state on each pointer move while a row is
 * dragged.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragChangeAction(
    private val dragOffsetState: MutableFloatState,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Marks the event as consumed so other pointer handlers can see it was already used.
        change.consume()
        // Only vertical movement counts for reordering.
        dragOffsetState.floatValue = dragOffsetState.floatValue + dragAmount.y
    }
}
