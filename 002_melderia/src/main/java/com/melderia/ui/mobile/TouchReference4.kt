/*
 * Adapts a touch call on the held long state into a no-argument callback.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableLongState

private class TouchReference4(
    private val interactionDelegate: MutableLongState,
) : () -> Unit {
    override fun invoke() = touch(interactionDelegate)
}
