@file:OptIn(ExperimentalComposeUiApi::class)

package com.melderia.desktop

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData

import com.melderia.AppContainer
import com.melderia.local.FileLocalLibrary
import com.melderia.media.ExternalSubtitle
import com.melderia.media.sidecarLanguage
import com.melderia.ui.mobile.DesktopDialogs
import com.melderia.ui.mobile.DesktopRoomPanel

import java.net.URI
import java.nio.file.Paths

/**
 * Перетаскивание файла(ов) в окно: видео открываются —
 * в комнате добавляются в очередь (а не заменяют просмотр); брошенные
 * вместе с ними субтитры прикрепляются к первому видео как сайдкары,
 * а без видео — просто в плейлист (выбрать в CC).
 */
class MainWindowDropTarget(private val container: AppContainer) : DragAndDropTarget {
    override fun onDrop(event: DragAndDropEvent): Boolean {
        // Entries that are not valid file URIs are skipped silently; a drag that is not a file
        // list yields an empty list.
        val files = (event.dragData() as? DragData.FilesList)?.readFiles().orEmpty()
            .mapNotNull { runCatching { Paths.get(URI(it)).toFile() }.getOrNull() }
        val (videos, subs) = splitDropped(files)
        // Dropped folders are expanded through videosIn, and only the first video found across all
        // items gets the sidecars. The value is null when no video was dropped.
        val playingWith = videos.flatMap { DesktopDialogs.videosIn(it.toPath()) }.firstOrNull()
        val sidecars = subs.map {
            ExternalSubtitle(
                FileLocalLibrary.uriOf(it.toPath()),
                it.nameWithoutExtension,
                sidecarLanguage(it.name),
            )
        }
        // ПЕРЕД открытием видео — чтобы сайдкар пришёл вместе с доставкой файла.
        if (playingWith != null) container.playlist.rememberSidecars(FileLocalLibrary.uriOf(playingWith), sidecars)
        // Videos are queued only while the room panel shows the playlist and sync is active;
        // otherwise they are opened directly.
        openFiles(container, videos, queue = DesktopRoomPanel.showsPlaylist && container.sync.isActive())
        // Без видео сабы идут прямо в плейлист, чтобы были выбираемыми сразу.
        // С видео сайдкары уже приехали вместе с файлом (rememberSidecars выше) — не дублируем.
        if (playingWith == null) {
            sidecars.forEach { container.playlist.addExternalSubtitle(it.url, it.title, it.language) }
        }
        // Returns true whenever any path resolved, even if none was a video or subtitle.
        return files.isNotEmpty()
    }
}
