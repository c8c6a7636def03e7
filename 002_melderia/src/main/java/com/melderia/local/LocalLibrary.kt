package com.melderia.local

import com.melderia.media.ExternalSubtitle
import java.net.URI
import java.nio.channels.SeekableByteChannel
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.flow.StateFlow

/** The media files in the folders the user added on this device. */
interface LocalLibrary {
    val folders: StateFlow<List<LocalFolder>>

    /** Every video and audio file of every folder, as last scanned. */
    val files: StateFlow<List<LocalFile>>

    val hasFolders: Boolean get() = folders.value.isNotEmpty()

    /** Scans the folders again. */
    suspend fun refresh()

    /** Adds the folder at [path] and scans it. */
    fun addFolder(path: String)

    fun removeFolder(folder: LocalFolder)

    /** Subtitle files that sit beside the file at [url] and belong to [fileName]. */
    fun sidecarsBeside(url: String, fileName: String): List<ExternalSubtitle>

    /** The media files in the folder of the file at [url] (not its subfolders), in a library folder or not. */
    fun neighbours(url: String): List<LocalFile>

    /** A read channel on the file at [url]; throws when it can't be opened. */
    fun openChannel(url: String): SeekableByteChannel = Files.newByteChannel(Paths.get(URI(url)))
}
