package com.melderia.ui.mobile

import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed

// True when Ctrl or Meta is held, which toggles single rows in the selection.
internal object MultiSelectModifier : (PointerKeyboardModifiers) -> Boolean {
    /**
     * Either key counts, so Meta (Command on macOS) works like Ctrl.
     */
    override fun invoke(modifiers: PointerKeyboardModifiers): Boolean =
        modifiers.isCtrlPressed || modifiers.isMetaPressed
}
