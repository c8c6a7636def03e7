package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import com.melderia.local.LocalFolder

/** A zero-arg onClick that opens the tapped folder at its root path. */
class OpenFolderAction(
    private val folder: LocalFolder,
    private val openUri: MutableState<String?>,
    private val path: MutableState<String>,
) : () -> Unit {
    /**
     * Path is reset to empty, the root, so a subpath from the previously opened folder never
     * carries over.
     */
    override fun invoke() { openUri.value = folder.uri; path.value = "" }
}
