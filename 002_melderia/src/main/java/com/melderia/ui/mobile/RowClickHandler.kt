/*
 * Handles a plain click on a playlist row by focusing the list and making the row both the sole
 * selection and the range anchor.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.melderia.AppContainer

private class RowClickHandler(
    private val listFocus: FocusRequester,
    private val index: Int,
    private val lastClick: LastClick,
    private val doubleClickMs: Long,
    private val selectedDelegate: MutableState<Set<Int>>,
    private val anchorDelegate: MutableState<Int?>,
    private val playlist: List<String>,
    private val container: AppContainer
) : () -> Unit {
    override fun invoke() {
        listFocus.requestFocus()
        selectedDelegate.value = setOf(index)
        anchorDelegate.value = index
        // Selection and anchor are set before this check, so when isSecond returns true, play
        // starts at the same index that is now selected.
        if (lastClick.isSecond(index, doubleClickMs)) {
            play(playlist, container, index)
        }
    }
}
