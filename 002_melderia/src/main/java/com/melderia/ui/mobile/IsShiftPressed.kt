/*
 * A predicate over pointer keyboard modifiers that is true exactly when Shift is held.
 */
package com.melderia.ui.mobile

import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isShiftPressed

private object IsShiftPressed : (PointerKeyboardModifiers) -> Boolean {
    override fun invoke(arg: PointerKeyboardModifiers): Boolean = arg.isShiftPressed
}
