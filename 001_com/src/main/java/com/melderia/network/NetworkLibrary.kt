package com.melderia.network

import com.melderia.Logger
import com.melderia.data.SettingsStore
import com.melderia.media.ExternalSubtitle
import com.melderia.media.sidecarLanguage
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The saved network places: keeps their list, lists their folders and opens their files for
 *  playback through a [NetworkBackend]. */
class NetworkLibrary(
    private val settingsStore: SettingsStore,
    private val scope: CoroutineScope,
    cacheDir: File,
    private val backend: NetworkBackend,
) {
    /** Parent of the per-open subtitle directories; wiped by [writeSidecars] on every open. */
    private val sidecarDir = File(cacheDir, "network-subs")
    /** Add/remove rewrite the same stored list; two quick changes that read it in overlapping moments
     *  would each write back from only their own read, dropping whichever landed first. */
    private val locationsMutex = Mutex()

    private val _locations = MutableStateFlow<List<NetworkLocation>>(emptyList())
    /** Every saved place. */
    val locations: StateFlow<List<NetworkLocation>> = _locations.asStateFlow()
    /** The initial load of the saved places; add/remove wait for it before changing the list. */
    private val initialLoad: Job

    init {
        // Load the saved places asynchronously; a failed read leaves the list empty.
        initialLoad = scope.launch { _locations.value = runCatching { settingsStore.loadNetworkLocations() }.getOrElse {
            Logger.w(TAG, "Couldn't read saved network places", it)
            emptyList()
        } }
    }

    /**
     * Reads the current snapshot, so this gives null until the saved places have loaded.
     */
    fun location(id: String): NetworkLocation? = _locations.value.firstOrNull { it.id == id }

    suspend fun add(location: NetworkLocation) = locationsMutex.withLock {
        initialLoad.join()
        // Replaces any saved place with the same id.
        val updated = _locations.value.filterNot { it.id == location.id } + location
        // Saved before the flow is updated: if saving throws, observers keep the old list.
        settingsStore.saveNetworkLocations(updated)
        _locations.value = updated
    }

    suspend fun remove(id: String) = locationsMutex.withLock {
        initialLoad.join()
        val updated = _locations.value.filterNot { it.id == id }
        settingsStore.saveNetworkLocations(updated)
        _locations.value = updated
    }

    /** A folder's contents. [directory] is relative to the place's root; a folder that doesn't
     *  normalize to a path inside the share is refused, and entries whose names would lead outside
     *  the listed folder ([NetworkLocations.childPath] gives null) are dropped. */
    suspend fun list(id: String, directory: String): List<NetworkEntry> = withContext(Dispatchers.IO) {
        val location = location(id) ?: throw IllegalArgumentException("That network place is no longer saved")
        val path = NetworkLocations.normalizeRelative(directory)
            ?: throw IllegalArgumentException("That folder isn't inside the share")
        // Entries are filtered against the normalized path, not the raw one.
        backend.list(location, path).filter { NetworkLocations.childPath(path, it.name) != null }
    }

    /** Lists a place's start path, to see that it can be reached. Failures go to the caller. */
    suspend fun check(location: NetworkLocation) = withContext(Dispatchers.IO) {
        backend.list(location, location.startPath)
    }

    /** Open a play-URI's file for the player: publishes the opened stream and stages its sidecar
     *  subtitles on disk. Throws for a malformed URI, a URI without a file name, or a place that
     *  is no longer saved. */
    suspend fun openForPlayback(uri: String): OpenedNetworkFile = withContext(Dispatchers.IO) {
        val parsed = NetworkUris.parse(uri) ?: throw IllegalArgumentException("Not a network file")
        // The file name is the path's last component, e.g. "Movies/a.mkv" gives "a.mkv"; a path
        // ending in '/' gives an empty name and throws.
        val name = parsed.second.substringAfterLast('/').ifEmpty {
            throw IllegalArgumentException("Choose a file")
        }
        val location = location(parsed.first) ?: throw IllegalArgumentException("That network place is no longer saved")
        Logger.i(TAG, "Opening ${location.protocol} ${location.host} ${location.share} ${parsed.second}")
        // Only one published stream at a time: retire the previous one first.
        backend.releasePublished()
        val opened = backend.open(location, parsed.second)
        // The published stream closes the opened file when it is released.
        val url = try {
            backend.publish(name, opened.size, opened.reader) { opened.close() }
        } catch (e: Throwable) {
            opened.close()
            throw e
        }
        OpenedNetworkFile(url, name, opened.size, writeSidecars(opened.sidecars))
    }

    /** Release whatever the published stream still holds. */
    fun releasePlayback() = backend.releasePublished()

    /** Write the sidecar subtitles into a fresh directory under a wiped [sidecarDir] and describe
     *  them as [ExternalSubtitle]s. Names are cut to their last path component and must land
     *  directly in that directory; a sidecar failing a check or the write is skipped. */
    private fun writeSidecars(sidecars: List<NamedBytes>): List<ExternalSubtitle> {
        // Wiped even when the new file has no sidecars, so subtitles staged for an earlier open
        // never stay on disk.
        sidecarDir.deleteRecursively()
        if (sidecars.isEmpty()) return emptyList()
        val staging = File(sidecarDir, UUID.randomUUID().toString())
        // If the directory can't be made, playback goes on without subtitles.
        if (!staging.mkdirs()) return emptyList()
        return sidecars.mapNotNull { sidecar ->
            val safeName = sidecar.name.substringAfterLast('/').substringAfterLast('\\')
            if (safeName.isBlank() || safeName == "." || safeName == "..") return@mapNotNull null
            // A name holding a NUL character is skipped.
            val path = if (safeName.any { it == '\u0000' }) return@mapNotNull null else safeName
            val destination = File(staging, path)
            // Even after cutting separators, the name must resolve to a file directly inside
            // staging; anything else is skipped.
            if (destination.parentFile != staging) return@mapNotNull null
            runCatching {
                destination.writeBytes(sidecar.bytes)
                ExternalSubtitle(
                    destination.toPath().toUri().toString(),
                    path.substringBeforeLast('.'),
                    sidecarLanguage(path),
                )
            }.onFailure { Logger.w(TAG, "Couldn't keep subtitle $path", it) }.getOrNull()
        }
    }

    private companion object { const val TAG = "NetworkLibrary" }
}
