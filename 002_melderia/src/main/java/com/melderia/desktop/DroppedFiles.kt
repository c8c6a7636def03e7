package com.melderia.desktop

import com.melderia.AppContainer
import com.melderia.local.FileLocalLibrary
import com.melderia.local.LocalMatcher
import com.melderia.media.SUBTITLE_EXTENSIONS
import com.melderia.ui.mobile.DesktopDialogs
import com.melderia.sync.addLocalFiles
import kotlinx.coroutines.launch
import java.io.File

/** Dropped files as (videos and folders, subtitle files); anything else is left out. */
fun splitDropped(files: List<File>): Pair<List<File>, List<File>> {
    val subs = files.filter { it.isFile && it.extension.lowercase() in SUBTITLE_EXTENSIONS }
    val videos = files.filter { it.isDirectory || (it.isFile && LocalMatcher.isMedia(it.name, null)) }
    return videos to subs
}

/**
 * Opens [videos] (files or folders of them): the first one plays, or with [queue] they all go
 * into the room's playlist.
 */
fun openFiles(container: AppContainer, videos: List<File>, queue: Boolean) {
    val uris = videos.flatMap { DesktopDialogs.videosIn(it.toPath()) }.map(FileLocalLibrary::uriOf)
    if (uris.isEmpty()) return
    if (queue) {
        container.scope.launch { container.playlist.addLocalFiles(uris, null) }
        return
    }
    container.playlist.playLocal(uris.first(), container.sync.isActive())
}
