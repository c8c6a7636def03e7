package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.melderia.AppContainer

/**
 * Plain click on a row: focus the list, select only this row and make it the
 * anchor; a second click on the same row within [doubleClickMs] plays it.
 */
internal class SingleSelectOnClick(
    private val listFocus: FocusRequester,
    private val index: Int,
    private val lastClick: LastClick,
    private val doubleClickMs: Long,
    private val selected: MutableState<Set<Int>>,
    private val anchor: MutableState<Int?>,
    private val playlist: List<String>,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        listFocus.requestFocus()
        // Selection and anchor are updated on every click, including the one that plays.
        selected.value = setOf(index)
        anchor.value = index
        // Plays only when lastClick reports a second click on the same index within doubleClickMs.
        if (lastClick.isSecond(index, doubleClickMs)) {
            play(playlist, container, index)
        }
    }
}
