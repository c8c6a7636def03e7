package com.melderia.relay

import com.melderia.Logger
import com.melderia.syncplay.RelayFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One room file coming through the server into [cache]: the blocks the player reads first, then
 * the rest, so the file ends whole. A file still being written has a [growing] index and a cache
 * as large as it may become; its last block fills as the file grows.
 */
class RelayTransfer internal constructor(
    val file: RelayFile,
    val cache: CachedFile,
    val growing: GrowingIndex?,
    private val source: () -> RelaySource?,
    private val http: OkHttpClient,
    private val scope: CoroutineScope,
) {
    @Volatile private var job: Job? = null
    /** The block the player waits for; the download moves there. */
    @Volatile private var wanted = 0
    @Volatile var bytesPerSecond: Double? = null
        private set
    @Volatile var error: String? = null
        private set

    val running: Boolean get() = job?.isActive == true

    /** Bytes the file has, as far as known: its size, or a growing file's length. */
    val length: Long get() = if (growing != null) growing.state.value.length else file.size

    @Synchronized
    fun start() {
        if (running) return
        job = scope.launch(Dispatchers.IO) { fetch() }
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * Up to [length] bytes at [offset] for the player, waiting for them to come; -1 at the end or
     * after [WAIT_MS] without them.
     */
    fun read(offset: Long, buffer: ByteArray, length: Int): Int {
        val deadline = System.currentTimeMillis() + WAIT_MS
        while (true) {
            val available = cache.availableFrom(offset)
            if (available > 0) return cache.read(offset, buffer, minOf(length.toLong(), available).toInt())
            if (offset >= cache.size || cache.isDeleted || System.currentTimeMillis() > deadline) return -1
            wanted = cache.blockOf(offset)
            start()
            Thread.sleep(POLL_MS)
        }
    }

    private suspend fun fetch() {
        while (currentCoroutineContext().isActive) {
            val block = cache.firstMissing(wanted) ?: cache.firstMissing(0) ?: return
            val src = source() ?: return
            // A growing file past its known end: nothing to ask for until it grows.
            val start = cache.blockStart(block) + cache.partialOf(block)
            val final = growing?.state?.value?.final == true
            if (growing != null && final && start >= growing.state.value.length) return
            if (!download(src, block, start)) {
                // Nothing past the end yet: a fresh look at the index tells whether the file ended.
                growing?.refresh()
                delay(RETRY_MS)
            }
        }
    }

    /** Streams from [start] into the cache; true when it got somewhere, false to wait and retry. */
    private suspend fun download(src: RelaySource, first: Int, start: Long): Boolean {
        val request = Request.Builder()
            .url("${src.session.baseUrl}/yarmiplay/files/${src.fileId}")
            .header("Authorization", src.session.authorization)
            .header("Range", "bytes=$start-")
            .build()
        val call = http.newCall(request)
        @OptIn(InternalCoroutinesApi::class)
        val cancelOnStop = currentCoroutineContext().job.invokeOnCompletion(onCancelling = true) { call.cancel() }
        var position = start
        try {
            call.execute().use { response ->
                if (response.code == 416) return false
                if (response.code != 206 && response.code != 200) {
                    error = "HTTP ${response.code}"
                    return false
                }
                error = null
                val input = response.body.byteStream()
                // A server that ignores the Range sends the file from its start.
                if (response.code == 200) input.skipNBytes(start)
                val buffer = ByteArray(CHUNK)
                val began = System.nanoTime()
                while (currentCoroutineContext().isActive) {
                    val block = cache.blockOf(position)
                    // Moved on: the player wants another place, or this block came another way.
                    val target = cache.firstMissing(wanted)
                    if (cache.has(block) || target != null && target != block && (target < first || target > block + AHEAD)) return true
                    val blockEnd = cache.blockStart(block) + cache.blockLength(block)
                    val n = input.read(buffer, 0, minOf(buffer.size.toLong(), blockEnd - position).toInt())
                    if (n < 0) break
                    cache.write(position, buffer, n)
                    position += n
                    if (position == blockEnd) cache.markComplete(block) else cache.notePartial(block, position - cache.blockStart(block))
                    bytesPerSecond = (position - start) / ((System.nanoTime() - began) / 1e9).coerceAtLeast(1e-3)
                }
                cache.announcePartial()
            }
        } catch (e: Exception) {
            if (!currentCoroutineContext().isActive) return true
            Logger.w(TAG, "Relay of ${file.name} broke off: $e")
            error = e.message
        } finally {
            cancelOnStop.dispose()
        }
        return position > start
    }

    private companion object {
        const val TAG = "RelayTransfer"
        const val CHUNK = 65_536
        const val AHEAD = 2
        const val POLL_MS = 20L
        const val RETRY_MS = 500L
        const val WAIT_MS = 30_000L
    }
}
