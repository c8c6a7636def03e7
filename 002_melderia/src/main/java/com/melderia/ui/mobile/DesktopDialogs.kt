package com.melderia.ui.mobile

import com.melderia.local.LocalMatcher
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import javax.swing.JFileChooser
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.streams.asSequence

/** The desktop's file dialogs and what a picked or dropped path stands for. */
object DesktopDialogs {
    /** Asks for a folder; null when the dialog is cancelled. */
    fun chooseFolder(title: String): String? {
        val chooser = JFileChooser().apply {
            dialogTitle = title
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.path else null
    }

    /** Asks for files, starting in [dir]; empty when the dialog is cancelled. */
    fun chooseFiles(title: String, dir: String?): List<String> {
        val chooser = JFileChooser(dir).apply {
            dialogTitle = title
            isMultiSelectionEnabled = true
        }
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFiles.map { it.path } else emptyList()
    }

    /** Asks where to save [name], starting in [dir]; null when the dialog is cancelled. */
    fun chooseSaveFile(title: String, dir: String?, name: String): String? {
        val chooser = JFileChooser(dir).apply {
            dialogTitle = title
            selectedFile = java.io.File(currentDirectory, name)
        }
        return if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.path else null
    }

    /** The video and audio files [path] stands for: itself, or for a folder every one inside it, by name. */
    fun videosIn(path: Path): List<Path> = when {
        path.isDirectory() -> runCatching {
            val found = mutableListOf<Path>()
            Files.walkFileTree(path, object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    if (file.isRegularFile() && isMedia(file)) found.add(file)
                    return FileVisitResult.CONTINUE
                }
                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
            })
            found.sortedBy { it.toString().lowercase() }
        }.getOrDefault(emptyList())
        path.isRegularFile() && isMedia(path) -> listOf(path)
        else -> emptyList()
    }

    private fun isMedia(p: Path) = LocalMatcher.isMedia(p.fileName.toString(), null)
}
