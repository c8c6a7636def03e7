/*
 * True only when Ctrl, Meta and Shift are all released; other modifiers such as Alt do not affect
 * the result.
 */
package com.melderia.ui.mobile

import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed

private object IsPlainClick : (PointerKeyboardModifiers) -> Boolean {
    override fun invoke(arg: PointerKeyboardModifiers): Boolean =
        !arg.isCtrlPressed && !arg.isMetaPressed && !arg.isShiftPressed
}
