/*
 * Keeps the user's local folders and the media files found in them as two StateFlows. The folder
 * URIs come from the settings: the init collector copies each distinct localFolders list into uris
 * and rescans. addFolder and removeFolder only save the settings, so their effect reaches folders
 * and files through that collector. Scans hold one mutex on the IO dispatcher and replace the file
 * list wholesale, while saves hold a second mutex.
 */
package com.melderia.local

import com.melderia.Logger
import com.melderia.data.AppSettings
import com.melderia.data.SettingsStore
import com.melderia.media.ExternalSubtitle
import com.melderia.media.sidecarLanguage
import com.melderia.media.sidecarMatches
import java.io.IOException
import java.net.URI
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.isDirectory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The library on a desktop file system. The folders are the `file:` URIs kept in the settings'
 * localFolders; each is scanned recursively for video and audio files whenever that list changes
 * and on [refresh].
 */
class FileLocalLibrary(
    private val store: SettingsStore,
    settings: StateFlow<AppSettings>,
    private val scope: CoroutineScope,
) : LocalLibrary {
    /**
     * The list is read at construction so folders is filled at once; files stays empty until the
     * first scan finishes.
     */
    private val uris = MutableStateFlow(settings.value.localFolders)
    private val _folders = MutableStateFlow(uris.value.mapNotNull(::folderOf))
    override val folders: StateFlow<List<LocalFolder>> = _folders.asStateFlow()
    private val _files = MutableStateFlow<List<LocalFile>>(emptyList())
    override val files: StateFlow<List<LocalFile>> = _files.asStateFlow()
    private val scanning = Mutex()
    private val saving = Mutex()

    init {
        scope.launch {
            // The first value triggers the start-up scan. After that, a settings change that
            // leaves the folder list unchanged causes no rescan.
            settings.map { it.localFolders }.distinctUntilChanged().collect {
                uris.value = it
                refresh()
            }
        }
    }

    /**
     * Overlapping refreshes run one after another, so a slower, older scan can't overwrite a newer
     * result.
     */
    override suspend fun refresh() = scanning.withLock {
        val folders = uris.value.mapNotNull(::folderOf)
        _folders.value = folders
        _files.value = withContext(Dispatchers.IO) { folders.flatMap(::scan) }
    }

    override fun addFolder(path: String) {
        // The path is made absolute and normalised, so "music/../music" and "music" give the same
        // URI and the duplicate check catches it.
        val uri = uriOf(Paths.get(path).toAbsolutePath().normalize())
        change { if (uri in it) it else it + uri }
    }

    override fun removeFolder(folder: LocalFolder) = change { it - folder.uri }

    // One change at a time, each on the list as stored, so quick changes never undo each other.
    private fun change(edit: (List<String>) -> List<String>) {
        scope.launch { saving.withLock { store.saveLocalFolders(edit(store.current().localFolders)) } }
    }

    override fun sidecarsBeside(url: String, fileName: String): List<ExternalSubtitle> {
        val dir = pathOf(url)?.parent ?: return emptyList()
        // If the directory is gone or can't be listed, the result is no sidecars rather than an
        // exception.
        val names = runCatching { Files.list(dir).use { s -> s.map { it.fileName.toString() }.toList() } }
            .getOrDefault(emptyList())
        return names.filter { sidecarMatches(fileName, it) }.sorted().map {
            // The label is the name without its last extension, so "Film.en.srt" becomes
            // "Film.en".
            ExternalSubtitle(uriOf(dir.resolve(it)), it.substringBeforeLast('.'), sidecarLanguage(it))
        }
    }

    // Outside the library folders, so the files have no library folder and no directory in it.
    override fun neighbours(url: String): List<LocalFile> {
        val dir = pathOf(url)?.parent ?: return emptyList()
        return runCatching {
            Files.list(dir).use { s -> s.filter { Files.isRegularFile(it) && LocalMatcher.isMedia(it.fileName.toString(), null) }.toList() }
                .map { LocalFile(it.fileName.toString(), uriOf(it), Files.size(it), Files.getLastModifiedTime(it).toMillis(), "", "") }
        }.getOrDefault(emptyList())
    }

    // Unreadable directories are skipped; the rest of the folder is still listed.
    private fun scan(folder: LocalFolder): List<LocalFile> {
        val root = Paths.get(folder.path)
        if (!root.isDirectory()) return emptyList()
        val found = ArrayList<LocalFile>()
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            override fun visitFile(p: Path, attrs: BasicFileAttributes): FileVisitResult {
                // Without FOLLOW_LINKS the attributes describe a link itself, so symbolic links to
                // files are not listed.
                if (attrs.isRegularFile && LocalMatcher.isMedia(p.fileName.toString(), null)) {
                    // directory is the parent relative to the root, joined with "/". Root /media
                    // and file /media/Show/Season 1/e01.mkv give "Show/Season 1", and a file at
                    // the root gives "".
                    found += LocalFile(
                        name = p.fileName.toString(),
                        uri = uriOf(p),
                        sizeBytes = attrs.size(),
                        modified = attrs.lastModifiedTime().toMillis(),
                        directory = root.relativize(p.parent).joinToString("/"),
                        folderUri = folder.uri,
                    )
                }
                return FileVisitResult.CONTINUE
            }

            override fun visitFileFailed(p: Path, e: IOException): FileVisitResult {
                Logger.w("FileLocalLibrary", "Skipped $p", e)
                return FileVisitResult.CONTINUE
            }
        })
        // Sorting is case-insensitive by directory, then by name, so top-level files ("") come
        // first.
        return found.sortedWith(compareBy({ it.directory.lowercase() }, { it.name.lowercase() }))
    }

    companion object {
        /** The `file:` URI the player and the settings use for [path]. */
        fun uriOf(path: Path): String = path.toAbsolutePath().toUri().toString()

        /** The path of a `file:` URI, or null for any other URL. */
        fun pathOf(uri: String): Path? =
            runCatching { Paths.get(URI(uri)) }.getOrNull()

        private fun folderOf(uri: String): LocalFolder? {
            val path = pathOf(uri) ?: return null
            // A root such as / has no file name, so its whole path becomes the shown name.
            return LocalFolder(path.fileName?.toString() ?: path.toString(), path.toString(), uri)
        }
    }
}
