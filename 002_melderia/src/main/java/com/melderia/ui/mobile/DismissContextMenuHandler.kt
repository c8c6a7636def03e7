/*
 * Dismisses the context menu by setting the shared context index back to null.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState

class DismissContextMenuHandler(private val contextIndex: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        contextIndex.value = null
    }
}
