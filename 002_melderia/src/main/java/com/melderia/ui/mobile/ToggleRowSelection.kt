/*
 * Focuses the list and adds or removes one row from the selection, leaving the other rows as they
 * are.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

private class ToggleRowSelection(
    private val listFocus: FocusRequester,
    private val index: Int,
    private val selectedDelegate: MutableState<Set<Int>>,
    private val anchorDelegate: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        listFocus.requestFocus()
        val sel = selectedDelegate.value
        selectedDelegate.value = if (index in sel) sel - index else sel + index
        // The anchor moves here even when the row was just removed, so a later range starts from
        // this row.
        anchorDelegate.value = index
    }
}
