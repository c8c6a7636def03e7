/*
 * Resets the drag state when a drag is cancelled, clearing the source row and zeroing the offset
 * so that nothing is moved.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

class DragCancelHandler(private val dragFrom: MutableState<Int?>, private val dragOffset: MutableFloatState) : () -> Unit {
    override fun invoke() {
        dragFrom.value = null
        dragOffset.floatValue = 0f
    }
}
