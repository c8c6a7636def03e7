package com.melderia.ui

import com.melderia.local.LocalFolder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Requests that one screen makes for a dialog the window shows. */
class UiRequests {
    private val _folderInfo = MutableStateFlow<LocalFolder?>(null)

    /** The library folder whose details are asked for; null when none is. */
    val folderInfo: StateFlow<LocalFolder?> = _folderInfo.asStateFlow()

    fun requestInfo(folder: LocalFolder) {
        _folderInfo.value = folder
    }

    fun dismissFolderInfo() {
        _folderInfo.value = null
    }
}
