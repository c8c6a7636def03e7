/*
 * Reacts only to secondary-button events on one row. It focuses the list, makes the row the sole
 * selection and anchor unless it is already selected, and stores its index in contextIndex, which
 * the menu handlers reset to null.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEvent

// On a right click, selects the row unless it is already selected and opens its context menu.
internal class SelectOnRightClickHandler(
    private val listFocus: FocusRequester,
    private val index: Int,
    private val selected: MutableState<Set<Int>>,
    private val anchor: MutableState<Int?>,
    private val contextIndex: MutableState<Int?>,
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
    @OptIn(ExperimentalComposeUiApi::class)
    public override fun invoke(
        scope: AwaitPointerEventScope,
        event: PointerEvent,
    ) {
        if (event.button == PointerButton.Secondary) {
            listFocus.requestFocus()
            // Keeping an existing selection lets Remove act on all selected rows: right-clicking
            // row 5 with {2, 5} selected leaves {2, 5}.
            if (index !in selected.value) {
                selected.value = setOf(index)
                anchor.value = index
            }
            contextIndex.value = index
        }
    }
}
