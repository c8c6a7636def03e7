/*
 * Marks the given row as the drag source and starts its offset at zero. The touch position passed
 * in is ignored.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class DragStartHandler(
    private val index: Int,
    private val dragFrom: MutableState<Int?>,
    private val dragOffset: MutableFloatState
) : (Offset) -> Unit {
    override fun invoke(it: Offset) {
        dragFrom.value = index
        dragOffset.floatValue = 0f
    }
}
