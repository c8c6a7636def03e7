package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.local.LocalFolder

/** A zero-arg onClick that removes the captured folder from the local library. */
class RemoveFolderAction(
    private val container: AppContainer,
    private val folder: LocalFolder,
) : () -> Unit {
    /**
     * The folder is captured at construction, so each row removes only its own folder.
     */
    override fun invoke() { container.local.removeFolder(folder) }
}
