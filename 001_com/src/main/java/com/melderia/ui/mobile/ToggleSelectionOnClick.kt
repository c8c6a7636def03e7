package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/**
 * Ctrl/⌘ + click on a row: focus the list, toggle this row in the selection
 * and make it the new range anchor.
 */
internal class ToggleSelectionOnClick(
    private val listFocus: FocusRequester,
    private val index: Int,
    private val selected: MutableState<Set<Int>>,
    private val anchor: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        listFocus.requestFocus()
        // Assigns a new set instead of changing the old one, so state readers see the update;
        // clicking a selected row removes it.
        selected.value = if (index in selected.value) selected.value - index else selected.value + index
        anchor.value = index
    }
}
