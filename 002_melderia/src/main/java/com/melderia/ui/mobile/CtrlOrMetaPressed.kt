/*
 * Reports whether Ctrl or Meta is held in a pointer event's keyboard modifiers, so either key
 * counts as the same shortcut modifier.
 */
package com.melderia.ui.mobile

import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed

/** Czyta stan Ctrl/Cmd z `PointerKeyboardModifiers`, nie `KeyEvent`. */
private object CtrlOrMetaPressed : (PointerKeyboardModifiers) -> Boolean {
    override fun invoke(modifiers: PointerKeyboardModifiers): Boolean = modifiers.isCtrlPressed || modifiers.isMetaPressed
}
