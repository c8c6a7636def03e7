package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import com.melderia.local.LocalSubfolder

/** A zero-arg onClick that selects the captured subfolder as the current path. */
class SelectSubfolderAction(
    private val sub: LocalSubfolder,
    private val path: MutableState<String?>,
) : () -> Unit {
    /**
     * Only the path changes; whichever folder is open stays open.
     */
    override fun invoke() { path.value = sub.path }
}
