/*
 * Keeps the segment index of a still-growing media file in step with a relay server, and publishes
 * each change as an immutable snapshot through a state flow. refresh asks for segments starting at
 * the count already held. merge appends the non-overlapping tail and recomputes the growing,
 * length and final flags. update folds in media info that arrives from elsewhere. A coroutine
 * mutex lets only one fetch run at a time, and the monitor on the segment list guards every write
 * to the list and the state.
 */
package com.melderia.relay

import com.melderia.Logger
import com.melderia.syncplay.GrowingMedia
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class GrowingIndex(
    initial: GrowingMedia,
    private val http: OkHttpClient,
    // Read at fetch time; null while no relay session is available.
    private val source: () -> RelaySource?,
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    val contentType: String = initial.contentType
    private val segments = ArrayList<MediaSegment>()
    private val lock = Mutex()
    // Zero means no successful fetch yet, which leaves the throttle in refresh unarmed.
    private var fetchedAt = 0L

    internal val playlist = GrowingPlaylist.Renderer()

    private val _state = MutableStateFlow(
        GrowingSnapshot(
            segments = emptyList(),
            growing = initial.growing,
            live = initial.live,
            length = initial.length,
        ),
    )
    val state: StateFlow<GrowingSnapshot> = _state.asStateFlow()

    /** Folds in fresh media info: growing can only turn off, the length only grows. */
    fun update(media: GrowingMedia) {
        // This uses the same monitor as merge, so the two read-modify-writes of _state cannot
        // interleave and lose a change; once growing is false it stays false.
        synchronized(segments) {
            val prev = _state.value
            _state.value = prev.copy(
                growing = prev.growing && media.growing,
                length = maxOf(prev.length, media.length),
            )
        }
    }

    /**
     * Pull the segments indexed since the last fetch. Throttled to [minIntervalMs]; once
     * "final", stops hitting the network. The `Call` is cancelled if the calling job
     * completes mid-request.
     */
    suspend fun refresh(minIntervalMs: Long = REFRESH_MS): GrowingSnapshot = lock.withLock {
        val prev = _state.value
        // Example: fetchedAt 5000, now 5600, minIntervalMs 1000; 600 is below 1000, so prev is
        // returned without a request.
        if (prev.final || (fetchedAt > 0 && now() - fetchedAt < minIntervalMs)) return@withLock prev
        val src = source() ?: return@withLock prev
        // from is the count already held, so the server only has to send newer segments.
        val from = synchronized(segments) { segments.size }
        val request = Request.Builder()
            .url("${src.session.baseUrl}/yarmiplay/files/${src.fileId}/segments?from=$from")
            .header("Authorization", src.session.authorization)
            .build()
        val call = http.newCall(request)
        val cancelOnStop = currentCoroutineContext().job.invokeOnCompletion { call.cancel() }
        try {
            call.await().use { response ->
                if (response.code != 200) {
                    Logger.w(TAG, "Segment index of ${src.fileId}: HTTP ${response.code}")
                    return@withLock prev
                }
                // An empty or unparsable body returns prev and leaves the throttle unarmed.
                val page = parseIndex(response.body?.string().orEmpty()) ?: return@withLock prev
                // Only a successful read arms the throttle, so failures are retried on the next call.
                fetchedAt = now()
                merge(page)
                _state.value
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's job still ends as cancelled.
            throw e
        } catch (e: IOException) {
            Logger.w(TAG, "Segment index of ${src.fileId} failed: $e")
            // After an I/O failure the current state is returned unchanged, and fetchedAt is not
            // touched.
            _state.value
        } finally {
            // Removes the completion handler so that a long-lived caller job does not keep
            // references to finished calls.
            cancelOnStop.dispose()
        }
    }

    /**
     * Block until the first segment is indexed (or the file is final / the timeout elapses).
     */
    suspend fun awaitFirstSegment(timeoutMs: Long): GrowingSnapshot {
        val deadline = now() + timeoutMs
        // A zero interval bypasses the throttle, but refresh still returns early when the file is
        // final or no source is available.
        var snapshot = refresh(minIntervalMs = 0)
        // With a 2000 ms timeout and 500 ms polling, this allows about four retries after the
        // first fetch.
        while (snapshot.segments.isEmpty() && !snapshot.final &&
            now() < deadline && currentCoroutineContext().isActive
        ) {
            delay(POLL_MS)
            snapshot = refresh(minIntervalMs = 0)
        }
        return snapshot
    }

    internal fun merge(page: IndexPage) {
        synchronized(segments) {
            val known = segments.size
            // Only a page that starts at or before the known end can extend the list.
            if (page.from <= known) {
                // Example: known 10, page.from 8 with 5 segments; the first 2 are dropped and 3
                // are appended, giving 13. A page with from 12 would leave a gap, so it appends
                // nothing.
                segments += page.segments.drop(known - page.from)
            }
            // A page that leaves a gap cannot make the index final, because the segments in the
            // gap were never seen.
            val complete = page.from <= known
            val prev = _state.value
            // An unchanged list keeps its old reference.
            _state.value = GrowingSnapshot(
                segments = if (segments.size == known && prev.segments.size == known) {
                    prev.segments
                } else {
                    segments.toList()
                },
                growing = prev.growing && page.growing,
                live = prev.live,
                length = maxOf(prev.length, page.length),
                final = prev.final || (complete && !page.growing),
            )
        }
    }

    companion object {
        private const val TAG = "GrowingIndex"
        const val REFRESH_MS = 1_000L
        private const val POLL_MS = 500L

        private val json = Json { ignoreUnknownKeys = true }

        /** Parses a segment index reply; null if it is malformed or has an invalid segment. */
        internal fun parseIndex(body: String): IndexPage? {
            // Text that cannot be parsed, or a top-level value that is not an object, yields null.
            val obj = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return null
            val list = obj["segments"] as? JsonArray ?: return null
            val segments = list.mapNotNull { e ->
                val a = (e as? JsonArray)?.takeIf { it.size >= 3 } ?: return@mapNotNull null
                val offset = (a[0] as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null
                val length = (a[1] as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null
                val duration = (a[2] as? JsonPrimitive)?.doubleOrNull ?: return@mapNotNull null
                MediaSegment(offset, length, duration).takeIf {
                    offset >= 0L && length > 0L && duration >= 0.0 && duration.isFinite()
                }
            }
            // One invalid entry rejects the whole page, because dropping it would shift every
            // later segment off its position relative to from.
            if (segments.size != list.size) return null
            // A missing "from" counts as 0, and negative values are clamped to 0.
            val from = (obj["from"] as? JsonPrimitive)?.longOrNull?.toInt()?.coerceAtLeast(0) ?: 0
            // A missing "growing" defaults to true, so an incomplete reply never finalises the
            // index.
            val growing = (obj["growing"] as? JsonPrimitive)?.booleanOrNull ?: true
            val length = (obj["length"] as? JsonPrimitive)?.longOrNull ?: 0L
            return IndexPage(from, segments, growing, length)
        }
    }
}
