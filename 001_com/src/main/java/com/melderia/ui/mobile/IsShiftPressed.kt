/*
 * Reports whether Shift was held during a pointer event, as a reusable predicate object.
 */
package com.melderia.ui.mobile

import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isShiftPressed

internal object IsShiftPressed : (PointerKeyboardModifiers) -> Boolean {
    override fun invoke(modifiers: PointerKeyboardModifiers): Boolean = modifiers.isShiftPressed
}
