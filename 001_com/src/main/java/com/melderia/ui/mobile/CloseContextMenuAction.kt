/*
 * Sets the shared context-menu index back to null whenever this callback runs.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState

internal class CloseContextMenuAction(
    private val contextIndexState: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        contextIndexState.value = null
    }
}
