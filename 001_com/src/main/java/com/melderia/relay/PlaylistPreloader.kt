package com.melderia.relay

import com.melderia.DevicePlatform
import com.melderia.Logger
import com.melderia.data.AppSettings
import com.melderia.media.SharedHttp
import com.melderia.player.Player
import com.melderia.sync.MediaLocator
import com.melderia.sync.NowPlaying
import com.melderia.sync.PlaylistStatus
import com.melderia.sync.RoomLocation
import com.melderia.sync.SyncController
import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.Filenames
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Pre-downloads upcoming playlist items in the background while the
 * [PreloadPolicy] gate allows it: relay items through the relay's
 * prefetch, server items into a session-scoped cache directory that is
 * trimmed against a size cap.
 */
class PlaylistPreloader(
    private val scope: CoroutineScope,
    private val sync: SyncController,
    private val player: Player,
    private val nowPlaying: StateFlow<NowPlaying?>,
    private val playlistStatus: StateFlow<PlaylistStatus>,
    private val locator: MediaLocator,
    private val relay: RelayManager?,
    private val settings: StateFlow<AppSettings>,
    cacheDir: File,
    private val onUnmetered: () -> Boolean = { DevicePlatform.onUnmeteredNetwork },
    private val http: OkHttpClient = SharedHttp.base.newBuilder()
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) {
    private val preloadDir = File(cacheDir, "preload").apply {
        // Session-scoped: everything from the previous session is gone.
        deleteRecursively()
        mkdirs()
    }
    private val entries = ConcurrentHashMap<String, PreloadedEntry>()

    // File name → location, cached per room.
    private val located = ConcurrentHashMap<String, RoomLocation>()

    private val _state = MutableStateFlow(PreloadState())
    val state: StateFlow<PreloadState> = _state.asStateFlow()

    private var worker: Job? = null
    private var lastRoom: String? = null

    // Written by the worker and the event collectors.
    @Volatile
    private var activeGate = PreloadGate.DISABLED_BY_SETTING

    init {
        // Re-evaluate on any change of settings, player, current item,
        // playlist status or room.
        scope.launch {
            combine(
                SettingsToTriples(settings).distinctUntilChanged(),
                PlaybackToStateSnapshots(player.state).distinctUntilChanged(),
                NowPlayingToUrls(nowPlaying).distinctUntilChanged(),
                playlistStatus,
                // The relay file count is included so that new relay files re-trigger the
                // evaluation while the playlist stays the same.
                RoomStateToSnapshots(sync.room).distinctUntilChanged(),
                RoomSnapshotCombiner()::invoke,
            ).collect(RoomChangeCollector(this@PlaylistPreloader))
        }
    }

    /**
     * Local path of a completed pre-download, or null.
     */
    fun completePath(fileName: String, sizeBytes: Long): String? {
        // The name-only fallback applies only when `sizeBytes` <= 0, because the lambda requires
        // it.
        val entry = entries[entryKey(fileName, sizeBytes)]
            ?: entries.values.firstOrNull {
                // Unknown size: match by name alone.
                sizeBytes <= 0L && Filenames.same(it.fileName, fileName) && it.complete
            }
        // A file deleted from disk is reported as absent even if its entry is still marked
        // complete.
        if (entry != null && entry.complete && entry.file.exists()) {
            // Using a file marks it recently used, which delays its eviction in `trimToMakeRoom`.
            entry.lastUsed = System.currentTimeMillis()
            return entry.file.absolutePath
        }
        return null
    }

    /** Drops every pre-download except the file currently playing. */
    fun clearCache() {
        worker?.cancel()
        worker = null
        relay?.pausePrefetch()
        // The playing item is compared by absolute path. A pre-download that is currently playing
        // is therefore spared.
        val keep = nowPlaying.value?.url
        scope.launch(Dispatchers.IO) {
            entries.entries.toList().forEach { (key, entry) ->
                if (keep != null && entry.file.absolutePath == keep) return@forEach
                entries.remove(key)
                entry.file.delete()
                File(entry.file.absolutePath + ".part").delete()
            }
            preloadDir.listFiles()?.filter { it.isFile && it.name.endsWith(".part") }?.forEach { it.delete() }
            refreshState()
        }
    }

    private fun currentGate(): PreloadGate = PreloadPolicy.gate(
        settings.value,
        onUnmetered(),
        nowPlaying.value,
        player.state.value,
        playlistStatus.value,
        relay?.isCurrentIncomplete() == true,
    )

    internal fun onRoomOrStateChanged(room: RoomSnapshot) {
        val connected = room.status == ConnectionStatus.CONNECTED
        val currentRoom = if (connected) room.room else null

        // `lastRoom` is null while disconnected, so a disconnect counts as a room change.
        if (currentRoom != lastRoom) {
            // Room change (or departure): forget the located items.
            lastRoom = currentRoom
            located.clear()
            // Leaving the room frees every pre-download.
            pruneUnused(if (currentRoom != null) room.playlist else emptyList())
        } else {
            pruneUnused(room.playlist)
        }

        val gate = currentGate()
        activeGate = gate
        // A connected room without a current index does not start the worker.
        val ready = gate == PreloadGate.ALLOWED &&
            room.status == ConnectionStatus.CONNECTED &&
            room.index != null
        if (ready) {
            // Repeated events while a worker is running do not start a second one.
            if (worker?.isActive != true) worker = scope.launch(Dispatchers.IO) { runLoop() }
        } else {
            worker?.cancel()
            worker = null
            relay?.pausePrefetch()
            refreshState()
        }
    }

    private suspend fun runLoop() {
        // Settle delay before the first pass.
        delay(SETTLE_DELAY_MS)
        while (currentCoroutineContext().isActive) {
            val gate = currentGate()
            activeGate = gate
            if (gate != PreloadGate.ALLOWED) {
                // Also stop a relay prefetch that is already running.
                relay?.pausePrefetch()
                refreshState()
                return
            }
            val room = sync.room.value
            val current = room.playlistIndex
            if (room.status != ConnectionStatus.CONNECTED ||
                current == null ||
                room.playlist.size <= 1
            ) {
                // A single-item playlist has no upcoming items.
                refreshState()
                return
            }

            var fetchedAny = false
            for ((order, index) in PreloadPolicy
                .upcomingIndices(room.playlist.size, current, settings.value.sync.loopPlaylist)
                .withIndex()) {
                // The gate is checked before each item so that playback can take over mid-pass.
                if (currentGate() != PreloadGate.ALLOWED) {
                    relay?.pausePrefetch()
                    refreshState()
                    return
                }
                val fileName = room.playlist.getOrNull(index) ?: continue
                // URLs are not pre-downloaded.
                if (Filenames.isUrl(fileName)) continue
                when (val loc = locateCached(fileName)) {
                    // Local files and unknown items are never downloaded.
                    is RoomLocation.Local, is RoomLocation.Url, is RoomLocation.Missing -> Unit
                    is RoomLocation.Relay -> {
                        if (loc.file.media == null) {
                            val fraction = relay?.cachedFraction(loc.file) ?: 0f
                            // At 0.999 or above, a relay file counts as complete. This matches the
                            // exit check in `prefetchRelayUntilDoneOrYield`.
                            if (fraction < 0.999f) {
                                fetchedAny = true
                                refreshState(fileName)
                                // Returns once done, stalled, or the gate closes.
                                prefetchRelayUntilDoneOrYield(loc, order + 1)
                                // Stop once the gate has closed.
                                if (currentGate() != PreloadGate.ALLOWED) return
                            } // else: already complete, nothing to fetch
                        }
                    }
                    is RoomLocation.Server -> {
                        val size = loc.playable.sizeBytes
                        if (size > 0 &&
                            completePath(loc.playable.fileName, size) == null
                        ) {
                            val cap = effectiveCapBytes()
                            // A file larger than the whole cap is skipped, not downloaded.
                            if (size > cap) Unit // never evict the world for one file
                            else {
                                fetchedAny = true
                                refreshState(fileName)
                                downloadServerFile(loc.playable.url, loc.playable.fileName, size, room.playlist)
                                // Stop once the gate has closed.
                                if (currentGate() != PreloadGate.ALLOWED) return
                            }
                        }
                    }
                }
            }

            refreshState()
            // Nothing left to fetch: one pass is enough.
            if (!fetchedAny) return
            delay(IDLE_POLL_MS)
        }
    }

    /**
     * Starts the relay's background prefetch for [loc] and returns once it
     * completes, the worker is cancelled, the gate closes or the cached
     * fraction has not grown for [MAX_STAGNANT_TICKS] polls.
     */
    private suspend fun prefetchRelayUntilDoneOrYield(
        loc: RoomLocation.Relay,
        order: Int,
    ) {
        val mgr = relay ?: return
        mgr.prefetch(loc.file, order, true)
        var lastFraction = mgr.cachedFraction(loc.file) ?: 0f
        var stagnantTicks = 0
        while (currentCoroutineContext().isActive) {
            delay(RELAY_POLL_MS)
            if (currentGate() != PreloadGate.ALLOWED) {
                mgr.pausePrefetch()
                return
            }
            val fraction = mgr.cachedFraction(loc.file) ?: 0f
            refreshState(loc.file.name)
            if (fraction >= 0.999f) return
            // Growth of 0.0001 or less counts as stagnation. At 1 s per poll, 30 stagnant ticks
            // give up after about 30 s.
            if (fraction > lastFraction + 0.0001f) {
                lastFraction = fraction
                stagnantTicks = 0
            } else if (++stagnantTicks >= MAX_STAGNANT_TICKS) return
        }
    }

    @Suppress("detekt:CognitiveComplexMethod", "detekt:LongMethod") // linear download + rename flow
    private suspend fun downloadServerFile(
        url: String,
        fileName: String,
        expectedSize: Long,
        playlist: List<String>,
    ) {
        val key = entryKey(fileName, expectedSize)
        // Keep the derived extension short and alphanumeric.
        val ext = fileName.substringAfterLast('.', "").let { raw ->
            raw.takeIf { it.length in 1..5 && it.all(Char::isLetterOrDigit) } ?: "bin"
        }
        val finalFile = File(preloadDir, "$key.$ext")
        val partFile = File(preloadDir, "$key.$ext.part")

        // A finished file already on disk is registered again without a request.
        if (finalFile.exists() && finalFile.length() == expectedSize) {
            entries[key] = PreloadedEntry(key, fileName, expectedSize, finalFile, complete = true)
            refreshState()
            return
        }

        // Evict entries until the file fits under the cap.
        trimToMakeRoom(expectedSize, playlist)

        val resumeOffset = if (partFile.exists()) {
            // A part longer than expected is capped at `expectedSize`. For example, a 1 000-byte
            // file with a 1 200-byte part is truncated to 1 000 bytes without a request.
            partFile.length().coerceAtMost(expectedSize)
        } else {
            0L
        }
        val request = Request.Builder().url(url)
        if (resumeOffset > 0) {
            request.header("Range", "bytes=$resumeOffset-")
        }
        val call = http.newCall(request.build())
        // Cancelling the job cancels the blocking call.
        @OptIn(InternalCoroutinesApi::class)
        val cancelHandle = currentCoroutineContext().job.invokeOnCompletion(onCancelling = true) { call.cancel() }
        try {
            if (resumeOffset == expectedSize) RandomAccessFile(partFile, "rw").use { it.setLength(expectedSize) }
            else call.execute().use { response ->
                if (!response.isSuccessful && response.code != 206) {
                    Logger.w(TAG, "Preload HTTP ${response.code} for $fileName")
                    return
                }
                // A full 200 response ignores the Range: write the part
                // from the start.
                val append = response.code != 200
                // Without a body, the part file is left as it was.
                val body = response.body ?: return
                body.byteStream().use { input ->
                    RandomAccessFile(partFile, "rw").use { out ->
                        out.seek(if (append) resumeOffset else 0L)
                        var written = if (append) resumeOffset else 0L
                        val buffer = ByteArray(CHUNK_BYTES)
                        while (currentCoroutineContext().isActive) {
                            // Yield to playback chunk by chunk; the .part is
                            // resumed later with a Range request.
                            if (currentGate() != PreloadGate.ALLOWED) {
                                Logger.i(TAG, "Yielded preload of $fileName at $written/$expectedSize B for active playback")
                                // The part stays on disk at its current length so a later pass can
                                // resume it.
                                return
                            }
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            written += n
                            // Refreshes the state about once per 4 MiB. When `written` crosses a 4
                            // MiB boundary, the remainder is below one chunk. For example, 4 MiB +
                            // 100 KiB gives 100 KiB < 256 KiB. Short reads can skip or repeat a
                            // refresh.
                            if (written % (4 * 1024 * 1024) < CHUNK_BYTES) refreshState(fileName)
                        }
                        // The loop also exits when the job is cancelled. This throws before the
                        // part can be truncated or renamed.
                        currentCoroutineContext().ensureActive()
                        // Only a size match makes a file complete.
                        if (written >= expectedSize) out.setLength(expectedSize)
                    }
                }
            }

            currentCoroutineContext().ensureActive()
            // Only an exact size match is renamed. A short part stays a `.part` file.
            if (partFile.exists() && partFile.length() == expectedSize) {
                // The existing final file is removed first so the rename does not fail because of
                // a target left on disk.
                if (finalFile.exists()) finalFile.delete()
                // If the rename fails, no entry is recorded and the full-size part stays on disk.
                if (partFile.renameTo(finalFile)) {
                    entries[key] = PreloadedEntry(key, fileName, expectedSize, finalFile, complete = true)
                    Logger.i(TAG, "Pre-downloaded $fileName ($expectedSize B)")
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An I/O error raised because the call was cancelled is rethrown as cancellation
            // instead of being logged as a failed preload.
            if (!currentCoroutineContext().isActive) throw CancellationException("Preload cancelled", e)
            Logger.w(TAG, "Preload failed for $fileName: ${e.message}")
        } finally {
            cancelHandle.dispose()
            refreshState()
        }
    }

    private suspend fun locateCached(fileName: String): RoomLocation {
        // `Missing` is never served from the cache.
        located[fileName]?.let { if (it !is RoomLocation.Missing) return it }
        val located = try {
            locator.locateForRoom(fileName)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RoomLocation.Missing(e.message ?: "Lookup failed")
        }
        // Missing results are not cached, so they are looked up again next pass.
        if (located !is RoomLocation.Missing) this.located[fileName] = located
        return located
    }

    private fun effectiveCapBytes(): Long {
        // The setting is clamped to 1..32 and shifted by 30 to get GiB. For example, 4 gives 4 294
        // 967 296 bytes.
        val configured = settings.value.preDownloadCacheGb.coerceIn(1, 32).toLong() shl 30
        // At most half the volume's usable space, but at least 256 MiB.
        val availableCap = (preloadDir.usableSpace / 2).coerceAtLeast(256L shl 20)
        return minOf(configured, availableCap)
    }

    /**
     * Deletes cache entries until [incomingBytes] fits under the cap:
     * entries no longer in the playlist first, then the least recently
     * used. The currently playing file is never deleted.
     */
    private fun trimToMakeRoom(
        incomingBytes: Long,
        playlist: List<String>,
    ) {
        val cap = effectiveCapBytes()
        val keep = nowPlaying.value?.url
        // The relay's cache counts toward the same cap, but only preload entries are ever deleted
        // here. The relay bytes alone can keep the total above the cap.
        val relayBytes = relay?.cachedBytes() ?: 0L
        var total = relayBytes + preloadBytesOnDisk()

        if (total + incomingBytes <= cap) return
        val inPlaylist = playlist.map { it.lowercase() }.toSet()
        // Entries outside the playlist go first, then oldest-used first.
        entries
            .filterValues { keep == null || it.file.absolutePath != keep }
            .toList()
            .sortedWith(
                compareBy(
                    { it.second.fileName.lowercase() in inPlaylist },
                    { it.second.lastUsed },
                ),
            ).forEach { (key, entry) ->
                if (total + incomingBytes <= cap) return
                val size = entry.file.length()
                // An entry is dropped only if its file is actually deleted. The size is read
                // before deletion so the total can be reduced.
                if (entry.file.delete()) {
                    entries.remove(key)
                    total = (total - size).coerceAtLeast(0L)
                }
            }
    }

    /**
     * Removes entries for items no longer in [playlist], sparing the
     * currently playing file.
     */
    private fun pruneUnused(playlist: List<String>) {
        val keep = nowPlaying.value?.url
        val playlistLower = playlist.map { it.lowercase() }.toSet()
        // Deletion runs on IO, off the event collector.
        scope.launch(Dispatchers.IO) {
            entries.entries.toList().forEach { (key, entry) ->
                if (keep != null && entry.file.absolutePath == keep) return@forEach
                if (entry.fileName.lowercase() !in playlistLower) {
                    entries.remove(key)
                    entry.file.delete()
                    File(entry.file.absolutePath + ".part").delete()
                }
            }
            // The file being downloaded stays shown as active.
            refreshState(_state.value.activeFile)
        }
    }

    private fun preloadBytesOnDisk(): Long = preloadDir.listFiles()?.sumOf { if (it.isFile) it.length() else 0L } ?: 0L

    private fun refreshState(activeFile: String? = null) {
        val gate = activeGate
        // The reported bytes include the relay's cache.
        val bytes = preloadBytesOnDisk() + (relay?.cachedBytes() ?: 0L)
        _state.value = PreloadState(
            activeFile,
            entries.values.count { it.complete },
            bytes,
            gate == PreloadGate.YIELD_TO_PLAYBACK,
            gate == PreloadGate.DISABLED_BY_SETTING,
        )
    }

    private fun entryKey(
        fileName: String,
        sizeBytes: Long,
    ): String {
        val raw = "${fileName.lowercase()}|$sizeBytes"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        // The first 12 digest bytes become 24 hex characters. The same name with a different size
        // gets its own key, and name case does not matter.
        return digest.take(12).joinToString("") { "%02x".format(it) }
    }

    private data class PreloadedEntry(
        val key: String,
        val fileName: String,
        val sizeBytes: Long,
        val file: File,
        @Volatile var complete: Boolean,
        @Volatile var lastUsed: Long = System.currentTimeMillis(),
    )

    // Value-based snapshot of the player state for change detection.
    data class StateSnapshot(
        val loaded: Boolean,
        val buffering: Boolean,
        val seeking: Boolean,
        val eof: Boolean,
        val healthyCache: Boolean,
    )

    data class RoomSnapshot(
        val status: ConnectionStatus,
        val room: String,
        val playlist: List<String>,
        val index: Int?,
        val relayCount: Int,
    )

    companion object {
        private const val TAG = "PlaylistPreloader"

        private const val SETTLE_DELAY_MS = 1_500L
        private const val RELAY_POLL_MS = 1_000L
        private const val IDLE_POLL_MS = 5_000L

        // Relay polls without progress before giving up on a file.
        private const val MAX_STAGNANT_TICKS = 30
        private const val CHUNK_BYTES = 256 * 1024
    }
}
