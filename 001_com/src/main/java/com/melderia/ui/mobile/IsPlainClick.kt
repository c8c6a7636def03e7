/*
 * Decides whether a pointer event counts as a plain click, meaning Ctrl, Meta and Shift were all
 * released.
 */
package com.melderia.ui.mobile

import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed

internal object IsPlainClick : (PointerKeyboardModifiers) -> Boolean {
    /**
     * Alt is not checked, so Alt plus click still counts as plain.
     */
    override fun invoke(modifiers: PointerKeyboardModifiers): Boolean = !modifiers.isCtrlPressed && !modifiers.isMetaPressed && !modifiers.isShiftPressed
}
