/*
 * On cancel, clears the dragged row and zeroes the offset without calling move, so the playlist
 * order stays unchanged.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class DragCancelAction(
    private val dragFromState: MutableState<Int?>,
    private val dragOffsetState: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        dragFromState.value = null
        dragOffsetState.floatValue = 0f
    }
}
