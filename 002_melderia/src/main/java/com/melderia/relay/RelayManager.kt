package com.melderia.relay

import com.melderia.media.SharedHttp
import com.melderia.Logger
import com.melderia.RelayShareFilesFlow
import com.melderia.data.AppSettings
import com.melderia.local.FileLocalLibrary
import com.melderia.player.Player
import com.melderia.sync.PlaylistController
import com.melderia.sync.RelayFilesFlow
import com.melderia.sync.SyncController
import com.melderia.syncplay.Filenames
import com.melderia.syncplay.GrowingMedia
import com.melderia.syncplay.RelayFile
import com.melderia.syncplay.SyncplayEvent
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The file relay of a room whose server has the extension: a room file this device lacks streams
 * from the server into [cache] and plays from a loopback URL; a file still being written plays as
 * it grows; "Save a copy" writes a relayed file to disk; with sharing on, the room's files this
 * device has are offered to the others and sent when the server asks for them.
 */
class RelayManager(
    private val scope: CoroutineScope,
    private val sync: SyncController,
    private val player: Player,
    private val playlist: PlaylistController,
    settings: StateFlow<AppSettings>,
    dir: File,
    private val http: OkHttpClient = SharedHttp.base.newBuilder().readTimeout(30, TimeUnit.SECONDS).build(),
) {
    val cache = RelayCache(dir)
    private val stream = RelayStream()
    private val _transfers = ConcurrentHashMap<String, RelayTransfer>()
    /** The transfers by "quickHash-size". */
    val transfers: Map<String, RelayTransfer> get() = _transfers

    /** The transfer the player plays, and the URL it plays it from. */
    @Volatile var current: RelayTransfer? = null
        private set
    @Volatile var currentUrl: String? = null
        private set

    private val _status = MutableStateFlow<RelayStatus?>(null)
    /** The played or saved relay file's progress; null while none. */
    val status: StateFlow<RelayStatus?> = _status.asStateFlow()

    @Volatile private var saveJob: Job? = null
    @Volatile private var saved: RelayTransfer? = null
    @Volatile private var prefetched: RelayTransfer? = null
    @Volatile private var sharing = settings.value.shareFiles
    private var offered: List<RelayFile>? = null
    private val growingShares = ConcurrentHashMap<String, Long>()
    private val lengths = ConcurrentHashMap<String, Long>()
    private val hashes = ConcurrentHashMap<String, Pair<Long, String>>()
    private val uploads = ConcurrentHashMap<String, Job>()

    init {
        playlist.relay = this
        scope.launch { RoomStateTripleFlow(sync.room).collect(RelayManagerCleanupCollector(this@RelayManager)) }
        // Only a switch of the player's URL detaches, not the last file's state as a new one is opened.
        scope.launch { PlaybackUrlFlow(player.state).distinctUntilChanged().collect(CurrentUrlCollector(this@RelayManager)) }
        scope.launch { sync.events.collect(SessionEventCollector(this@RelayManager)) }
        scope.launch { sync.events.collect { if (it is SyncplayEvent.UploadRequested) upload(it.fileId, it.offset) } }
        scope.launch { RelayFilesFlow(sync.room).collect(TransferGrowingCollector(this@RelayManager)) }
        // A file offered whole that then grows (a slow writer) is offered again as growing: the player moves there.
        scope.launch {
            RelayFilesFlow(sync.room).collect {
                val whole = current?.file?.takeIf { it.media == null } ?: return@collect
                if (find(whole.name)?.media != null) playlist.loadFromRoom(whole.name, autoplay = false)
            }
        }
        scope.launch { RelayShareFilesFlow(settings).collect { sharing = it } }
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                runCatching { offer() }.onFailure { Logger.w(TAG, "Couldn't offer the room's files: $it") }
                update()
                delay(TICK_MS)
            }
        }
    }

    /** The room's relay copy of [fileName] from another viewer, if there is one. */
    fun find(fileName: String): RelayFile? {
        val room = sync.room.value
        return room.relayFiles.firstOrNull { Filenames.same(it.name, fileName) && room.username !in it.seeders }
    }

    /** Whether the player's [url] is one of the relay's. */
    fun isRelayUrl(url: String?): Boolean = stream.owns(url) || url != null && _transfers.values.any { it.cache.pathIfComplete() == url }

    /** Starts [file] and gives the player's URL for it: the cached file once whole, else the loopback stream. */
    suspend fun open(file: RelayFile): String {
        val t = transferFor(file)
        val before = current
        current = t
        before?.takeIf { it !== t }?.let(::release)
        val url = t.cache.pathIfComplete() ?: run {
            t.start()
            t.growing?.awaitFirstSegment(FIRST_SEGMENT_MS)
            stream.publish(t)
        }
        currentUrl = url
        update()
        return url
    }

    /** The player left the relayed file: its download stops unless it is being saved or fetched ahead. */
    fun detach() {
        val before = current
        current = null
        currentUrl = null
        before?.let(::release)
        update()
    }

    /**
     * Drops the transfers of files no longer in the room's [playlist] (all of them, and a running
     * save, outside a room); the played one stops playing.
     */
    fun cleanup(room: String?, playlist: List<String>?) {
        val drop = _transfers.filterValues { t ->
            room.isNullOrEmpty() || t !== saved && playlist.orEmpty().none { Filenames.same(it, t.file.name) }
        }
        if (saved in drop.values) cancelSave()
        if (current in drop.values) {
            detach()
            player.stop()
            this.playlist._nowPlaying.value = null
        }
        drop.forEach { (key, t) ->
            t.stop()
            stream.unpublish(t)
            _transfers.remove(key)
        }
        RelayCleanup(drop, this)()
        cache.trim(_transfers.keys)
    }

    /** Publishes the status of the played (or saved) file. */
    fun update() {
        val t = saved ?: current
        _status.value = t?.let {
            val size = it.length
            val have = maxOf(it.cache.cachedBytes, it.cache.availableFrom(0))
            RelayStatus(
                fileName = it.file.name,
                seeders = it.file.seeders,
                downloading = it.running && !it.cache.complete,
                haveBytes = have,
                size = size,
                bytesPerSecond = it.bytesPerSecond,
                etaSeconds = RelayPolicy.eta(size, have, it.bytesPerSecond),
                waitingToPlay = !player.isFileLoaded,
                complete = isWhole(it),
                error = it.error,
                saving = saveJob?.isActive == true,
                growing = it.growing?.state?.value?.final == false,
                live = it.file.media?.live == true,
            )
        }
    }

    /** Whether the played relay file still lacks bytes. */
    fun isCurrentIncomplete(): Boolean = current?.let { !isWhole(it) } == true

    /** Every byte of [t] is cached: all blocks, or for a file that was growing, all it came to. */
    private fun isWhole(t: RelayTransfer): Boolean =
        if (t.growing == null) t.cache.complete else t.growing.state.value.final && t.cache.availableFrom(0) >= t.length

    /** Fetches [file] ahead into the cache (the pre-download of the next playlist entries). */
    fun prefetch(file: RelayFile, order: Int, background: Boolean) {
        val t = transferFor(file)
        Logger.i(TAG, "Fetching ${file.name} ahead (${order}. next${if (background) ", in the background" else ""})")
        val before = prefetched
        prefetched = t
        before?.takeIf { it !== t }?.let(::release)
        t.start()
    }

    /** Stops fetching ahead. */
    fun pausePrefetch() {
        val t = prefetched ?: return
        prefetched = null
        release(t)
    }

    /** How much of [file] is in the cache, 0 to 1; null when its size is not known. */
    fun cachedFraction(file: RelayFile): Float? {
        val t = _transfers[key(file)] ?: return 0f.takeIf { file.size > 0 }
        return if (t.length <= 0) null else (t.cache.cachedBytes.toDouble() / t.length).toFloat().coerceIn(0f, 1f)
    }

    fun cachedBytes(): Long = cache.totalBytes()

    /** The whole cached file behind the player's [url], if it is a relayed file that came whole. */
    fun completeFile(url: String): String? =
        (if (url == currentUrl) current else null)?.cache?.pathIfComplete()

    /**
     * Saves the relayed [fileName] to [target] once it is whole in the cache (it downloads on);
     * [status] shows the progress, and [cancelSave] stops it and discards the target.
     */
    fun save(fileName: String, target: SaveTarget) {
        val file = _transfers.values.firstOrNull { Filenames.same(it.file.name, fileName) }?.file ?: find(fileName) ?: return
        val before = saveJob
        val t = transferFor(file)
        saved = t
        t.start()
        val job = scope.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
            try {
                if (t.growing == null) {
                    awaitCacheVersion(t)
                    if (t.cache.isDeleted) throw IllegalStateException("the cached copy went away")
                    runInterruptible { CacheCopy(target, t)() }
                } else {
                    // A file still being written is saved once it ended and came whole.
                    while (!isWhole(t)) {
                        t.growing.refresh()
                        delay(TICK_MS / 4)
                    }
                    runInterruptible { target.open().use { out -> copyWritten(t, out) } }
                }
                sync.postLocal("Saved a copy of ${t.file.name}")
            } catch (e: CancellationException) {
                discardSaveTarget(target)
                throw e
            } catch (e: Exception) {
                discardSaveTarget(target)
                sync.postLocal("Couldn't save ${t.file.name}: ${e.message}", isError = true)
            } finally {
                if (saved === t && saveJob.let { it == null || it === coroutineContext[Job] }) saved = null
                release(t)
                update()
            }
        }
        saveJob = job
        before?.cancel()
        job.start()
        update()
    }

    /** Stops the running save; what it wrote is discarded. */
    fun cancelSave() {
        saveJob?.cancel()
        saveJob = null
    }

    /** The [RelayTransfer.length] bytes of a file that was growing, from its cache to [out]. */
    private fun copyWritten(t: RelayTransfer, out: OutputStream) {
        val buffer = ByteArray(COPY_BUFFER)
        var position = 0L
        while (position < t.length) {
            val n = t.cache.read(position, buffer, minOf(buffer.size.toLong(), t.length - position).toInt())
            if (n <= 0) throw IOException("the cached copy went away")
            out.write(buffer, 0, n)
            position += n
        }
    }

    private fun release(t: RelayTransfer) {
        if (t !== current && t !== saved && t !== prefetched) t.stop()
    }

    private fun key(file: RelayFile) = file.quickHash + "-" + file.size

    private fun transferFor(file: RelayFile): RelayTransfer = _transfers.getOrPut(key(file)) {
        val k = key(file)
        val media = file.media
        RelayTransfer(
            file,
            cache.open(k, if (media != null && file.size <= 0) GROWING_MAX else file.size, partialBlocks = true),
            media?.let { GrowingIndex(it, http, { source(k) }) },
            { source(k) },
            http,
            scope,
        )
    }

    /** The session and the file's id on the server as the room lists it now. */
    private fun source(key: String): RelaySource? {
        val session = sync.client?.session?.value ?: return null
        val file = sync.room.value.relayFiles.firstOrNull { key(it) == key } ?: return null
        return RelaySource(session, file.fileId)
    }

    // --- Sharing this device's files ---

    /** Offers the room's playlist entries this device has, when sharing is on; again when they change. */
    private fun offer() {
        val client = sync.client ?: return
        if (client.session.value == null) {
            offered = null
            return
        }
        val room = sync.room.value
        val files = if (!sharing) emptyList() else room.playlist.mapNotNull { name ->
            val local = playlist.local.files.value.firstOrNull { Filenames.same(it.name, name) } ?: return@mapNotNull null
            val path = FileLocalLibrary.pathOf(local.uri)?.toFile()?.takeIf { it.isFile } ?: return@mapNotNull null
            describe(local.name, path)
        }
        if (files == offered) return
        offered = files
        client.shareFiles(files)
    }

    /**
     * A shared file as the room sees it, once seen still or growing (a file written lately waits
     * until it grows or stays still a while); one that grew since the last tick is offered as
     * growing until it stays still a while.
     */
    private fun describe(name: String, file: File): RelayFile? {
        val length = file.length()
        val now = System.currentTimeMillis()
        val last = lengths.put(file.path, length)
        if (last != null && last != length) growingShares[file.path] = now
        val grewAt = growingShares[file.path]
        if (grewAt == null && now - file.lastModified() < GROWING_QUIET_MS) return null
        if (grewAt != null) {
            val media = GrowingMedia(growingType(name), growing = now - grewAt < GROWING_QUIET_MS, live = false, length = length)
            return RelayFile(name, 0L, quickHash("growing:$name".toByteArray()), media = media)
        }
        val cached = hashes[file.path]?.takeIf { it.first == length }?.second
        val hash = cached ?: RandomAccessFile(file, "r").use { raf ->
            val head = ByteArray(minOf(length, HASH_SPAN).toInt()).also { raf.readFully(it) }
            val tail = ByteArray(minOf(length, HASH_SPAN).toInt()).also { raf.seek(length - it.size); raf.readFully(it) }
            quickHash(head + tail + length.toString().toByteArray())
        }.also { hashes[file.path] = length to it }
        return RelayFile(name, length, hash)
    }

    /** Sends the shared file [fileId] from [offset] to the server, following it while it grows. */
    private fun upload(fileId: String, offset: Long) {
        val session = sync.client?.session?.value ?: return
        val shared = sync.room.value.relayFiles.firstOrNull { it.fileId == fileId } ?: return
        val name = offered?.firstOrNull { it.quickHash == shared.quickHash }?.name ?: return
        val local = playlist.local.files.value.firstOrNull { Filenames.same(it.name, name) } ?: return
        val path = FileLocalLibrary.pathOf(local.uri)?.toFile() ?: return
        uploads.remove(fileId)?.cancel()
        uploads[fileId] = scope.launch(Dispatchers.IO) {
            var position = offset
            val buffer = ByteArray(RelayCache.BLOCK.toInt())
            RandomAccessFile(path, "r").use { raf ->
                while (isActive && sharing) {
                    raf.seek(position)
                    val n = raf.read(buffer)
                    if (n <= 0) {
                        // The end: done, unless the file is still being written.
                        if (offered?.any { it.quickHash == shared.quickHash && it.media?.growing == true } != true) break
                        delay(TICK_MS / 2)
                        continue
                    }
                    val request = Request.Builder()
                        .url("${session.baseUrl}/yarmiplay/files/$fileId?offset=$position")
                        .header("Authorization", session.authorization)
                        .put(buffer.copyOf(n).toRequestBody())
                        .build()
                    val ok = runCatching { http.newCall(request).await().use { it.isSuccessful } }.getOrDefault(false)
                    if (!ok) {
                        Logger.w(TAG, "The server took no more of $name")
                        break
                    }
                    position += n
                }
            }
        }
    }

    private companion object {
        const val TAG = "RelayManager"
        const val TICK_MS = 1_000L
        const val FIRST_SEGMENT_MS = 20_000L
        /** Longer than a slow writer's pause: ffmpeg at 250 kbit/s writes 256 KiB about every 5 s. */
        const val GROWING_QUIET_MS = 10_000L
        const val GROWING_MAX = 1L shl 40
        const val HASH_SPAN = 65_536L
        const val COPY_BUFFER = 262_144

        fun quickHash(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).take(12).joinToString("") { "%02x".format(it) }

        fun growingType(name: String): String = when (name.substringAfterLast('.').lowercase()) {
            "mp4", "m4v" -> "video/mp4"
            "mkv" -> "video/x-matroska"
            "webm" -> "video/webm"
            else -> "video/mp2t"
        }
    }
}
