/*
 * Adds up the vertical drag distance for the row being dragged. It consumes each pointer change so
 * that other pointer handlers can see it has already been handled.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

class DragOffsetHandler(private val dragOffset: MutableFloatState) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        // Only the vertical component of the drag is tracked
        dragOffset.floatValue = dragOffset.floatValue + dragAmount.y
    }
}
