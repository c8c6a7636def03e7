/*
 * Focuses the list, then replaces the selection with the range from the stored anchor to the
 * clicked row.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

private class SelectRangeToIndex(
    private val listFocus: FocusRequester,
    private val index: Int,
    private val anchorDelegate: MutableState<Int?>,
    private val selectedDelegate: MutableState<Set<Int>>
) : () -> Unit {
    override fun invoke() {
        listFocus.requestFocus()
        // Without an anchor the range collapses to the clicked row.
        val start = anchorDelegate.value ?: index
        // The anchor is left unchanged, so repeated calls all measure from the same start.
        selectedDelegate.value = rangeOf(start, index)
    }
}
