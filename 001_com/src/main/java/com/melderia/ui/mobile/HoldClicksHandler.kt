/*
 * Swallows pointer input by marking every change of each received event as consumed.
 */
package com.melderia.ui.mobile

import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Consumes every pointer event it receives. */
internal val HoldClicks = PointerInputEventHandler {
    awaitPointerEventScope {
        // Loops until the surrounding pointer-input coroutine is cancelled.
        while (true) {
            awaitPointerEvent().changes.forEach { it.consume() }
        }
    }
}
