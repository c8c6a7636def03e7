package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEvent

/**
 * Handles a pointer event on one row and acts only on the secondary button. It focuses the list,
 * makes sure the row is selected and marks it as the context-menu target. Events from any other
 * button leave every shared state untouched.
 */
private class PointerSelectHandler(
    private val listFocus: FocusRequester,
    private val index: Int,
    private val selected: MutableState<Set<Int>>,
    private val anchor: MutableState<Int?>,
    private val contextIndex: MutableState<Int?>,
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
    override fun invoke(
        scope: AwaitPointerEventScope,
        ev: PointerEvent,
    ) {
        // Prawy przycisk myszy otwiera menu kontekstowe dla elementu.
        if (ev.button == PointerButton.Secondary) {
            listFocus.requestFocus()
            // Prawy klik ustawia zaznaczenie na elemencie, jesli jeszcze go nie ma.
            if (index !in selected.value) {
                selected.value = setOf(index)
                anchor.value = index
            }
            contextIndex.value = index
        }
    }
}
