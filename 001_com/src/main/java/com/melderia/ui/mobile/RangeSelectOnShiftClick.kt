package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/**
 * Shift + click on a row: focus the list and select the range from the
 * anchor (or this row, if there is none) to this row.
 */
internal class RangeSelectOnShiftClick(
    private val listFocus: FocusRequester,
    private val index: Int,
    private val anchor: MutableState<Int?>,
    private val selected: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        listFocus.requestFocus()
        // Replaces the whole selection and leaves the anchor as it was; with no anchor, the range
        // is just this row.
        selected.value = rangeOf(anchor.value ?: index, index)
    }
}
