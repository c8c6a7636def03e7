/*
 * Starts a row drag by recording which row is dragged and zeroing the offset, so distance left
 * over from an earlier drag can't shift the target.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragStartAction(
    private val index: Int,
    private val dragFromState: MutableState<Int?>,
    private val dragOffsetState: MutableFloatState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        dragFromState.value = index
        dragOffsetState.floatValue = 0f
    }
}
