package com.melderia.local

import java.io.File

/**
 * Browsing the library by folder. A place in it is a path on disk: a folder's own [LocalFolder.path]
 * or a directory below it.
 */
object LocalBrowse {
    fun inFolder(files: List<LocalFile>, folder: LocalFolder): List<LocalFile> =
        files.filter { it.folderUri == folder.uri }

    /** The library folder that holds [path], if any. */
    fun folderOf(folders: List<LocalFolder>, path: String): LocalFolder? =
        folders.firstOrNull { File(path).toPath().startsWith(File(it.path).toPath()) }

    /** The files directly in [path]. */
    fun filesAt(files: List<LocalFile>, folder: LocalFolder, path: String): List<LocalFile> {
        val dir = directoryOf(folder, path)
        return inFolder(files, folder).filter { it.directory == dir }
    }

    /** The directories right below [path] that hold media somewhere inside, with their counts. */
    fun subfoldersAt(files: List<LocalFile>, folder: LocalFolder, path: String): List<LocalSubfolder> {
        val dir = directoryOf(folder, path)
        val prefix = if (dir.isEmpty()) "" else "$dir/"
        return inFolder(files, folder)
            .filter { it.directory.startsWith(prefix) && it.directory.length > prefix.length }
            .groupingBy { it.directory.removePrefix(prefix).substringBefore('/') }
            .eachCount()
            .map { (name, count) -> LocalSubfolder(name, File(path, name).path, count) }
            .sortedBy { it.name.lowercase() }
    }

    // "" for the folder itself, "Show/Season 1" below it.
    private fun directoryOf(folder: LocalFolder, path: String): String =
        File(folder.path).toPath().relativize(File(path).toPath()).joinToString("/")
}
