package com.melderia.tracking.detect

import com.melderia.Logger
import com.melderia.media.SkipSegment

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Persistent memory for intro/outro detection.
 *
 * Two independent stores, both keyed by [keyOf] and LRU-pruned against
 * [MAX_BYTES]:
 *
 *  - **Fingerprints** (`fp/`): one per (episode, intro|outro) — the
 *    match-start position and the fingerprint frames.
 *  - **Observations** (`obs/`): one per episode — for every other episode
 *    it was matched against, the segments found, per segment kind.
 *
 * All public methods are synchronized on the instance.
 */
class FingerprintCache(private val dir: File) {

    companion object {
        private const val TAG = "FingerprintCache"
        private const val MAGIC = 0x59465031 // "YFP1"

        /** Total cap on the files this cache owns. */
        const val MAX_BYTES = 64L * 1024 * 1024

        /** Stable identity for an episode: SHA-1 of the lowercased file
         *  name plus size, or of the URL without its query when the size
         *  is unknown or the name is blank. */
        fun keyOf(fileName: String, sizeBytes: Long, url: String): String {
            // A size of zero or less falls back to the URL. Dropping the query lets URLs that
            // differ only in parameters share a key.
            val identity = if (sizeBytes > 0 && fileName.isNotBlank()) {
                "${fileName.lowercase()}|$sizeBytes"
            } else url.substringBefore('?')
            return MessageDigest.getInstance("SHA-1")
                .digest("v1|$identity".toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }

    class Stored(val start: Double, val points: IntArray)

    private val pruned = AtomicBoolean(false)

    /** The stored fingerprint, or null (missing or unreadable → deleted). */
    fun fingerprint(key: String, kind: SkipSegment.Kind): Stored? = synchronized(this) {
        val file = fingerprintFile(key, kind)
        if (!file.isFile) return@synchronized null
        try {
            DataInputStream(file.inputStream().buffered()).use { input ->
                if (input.readInt() != MAGIC) return@synchronized null
                val start = input.readDouble()
                val size = input.readInt()
                // A truncated file or negative size throws, and the catch below deletes the file.
                val points = IntArray(size) { input.readInt() }
                // Touching mtime on read makes reads count as use for the LRU prune.
                file.setLastModified(System.currentTimeMillis())
                Stored(start, points)
            }
        } catch (e: Exception) {
            Logger.w(TAG, "Unreadable fingerprint ${file.name}", e)
            file.delete()
            null
        }
    }

    fun saveFingerprint(key: String, kind: SkipSegment.Kind, stored: Stored) = synchronized(this) {
        // Pruning runs only on the first save per instance, so a long-lived cache can grow past
        // MAX_BYTES until a new instance is made.
        if (pruned.compareAndSet(false, true)) prune()
        write(fingerprintFile(key, kind)) { out ->
            DataOutputStream(out.buffered()).use { output ->
                output.writeInt(MAGIC)
                output.writeDouble(stored.start)
                output.writeInt(stored.points.size)
                stored.points.forEach { point -> output.writeInt(point) }
            }
        }
    }

    /** Everything already known about the matches against [key] episode
     *  for [kind]: `otherKey -> spans`. */
    fun observations(key: String, kind: SkipSegment.Kind): Map<String, List<Span>> = synchronized(this) {
        read(key)[kind.name].orEmpty()
    }

    /** Merges one resolved match into [key]'s observations file. */
    fun observe(key: String, other: String, kind: SkipSegment.Kind, spans: List<Span>) = synchronized(this) {
        val model = read(key)
        // A repeat match against the same other episode replaces its earlier spans instead of
        // appending.
        val updated = model + (
            kind.name to (model[kind.name].orEmpty() + (other to spans))
            )
        val json = JsonObject(updated.mapValues { (_, bySide) ->
            JsonObject(bySide.mapValues { (_, list) ->
                JsonArray(list.map { span -> JsonArray(listOf(JsonPrimitive(span.start), JsonPrimitive(span.end))) })
            })
        })
        write(observationsFile(key)) { it.write(json.toString().toByteArray()) }
    }

    private fun read(key: String): Map<String, Map<String, List<Span>>> {
        val file = observationsFile(key)
        if (!file.isFile) return emptyMap()
        return try {
            val root = Json.parseToJsonElement(file.readText()).jsonObject
            root.mapValues { (_, bySide) ->
                bySide.jsonObject.mapValues { (_, list) ->
                    list.jsonArray.map { pair ->
                        val values = pair.jsonArray
                        // Each span is a [start, end] array. Extra elements are ignored, and a
                        // shorter array throws.
                        Span(values[0].jsonPrimitive.double, values[1].jsonPrimitive.double)
                    }
                }
            }.also { file.setLastModified(System.currentTimeMillis()) }
        } catch (e: Exception) {
            // One malformed entry discards the whole observations file for this key.
            file.delete()
            emptyMap()
        }
    }

    /**
     * Writes through [body] into a *.part* file next to [target], then
     * renames it over [target]. Failures are logged, never thrown.
     */
    private fun write(target: File, body: (OutputStream) -> Unit) {
        try {
            target.parentFile?.mkdirs()
            val part = File(target.parentFile, target.name + ".part")
            part.outputStream().use { body(it) }
            // Where renameTo won't replace an existing file, the target is deleted and the rename
            // retried once. If that also fails, the part file is removed, so the entry is lost but
            // never left half-written.
            if (!part.renameTo(target)) {
                target.delete()
                if (!part.renameTo(target)) part.delete()
            }
        } catch (e: Exception) {
            Logger.w(TAG, "Can't save ${target.name}", e)
        }
    }

    /**
     * Every kind other than OPENING is stored as "ed".
     */
    private fun fingerprintFile(key: String, kind: SkipSegment.Kind) =
        File(dir, "fp/$key-${if (kind == SkipSegment.Kind.OPENING) "op" else "ed"}.bin")

    private fun observationsFile(key: String) = File(dir, "obs/$key.json")

    /** LRU prune across both stores: once over MAX_BYTES, oldest-touched
     *  files go first until under 3/4 of it. Runs once per instance, from
     *  the first fingerprint save. */
    private fun prune() {
        // Leftover .part files are counted and pruned like any other file.
        val files = listOf("fp", "obs")
            .flatMap { File(dir, it).listFiles()?.toList().orEmpty() }
        var total = files.sumOf { it.length() }
        if (total <= MAX_BYTES) return
        files.sortedBy { it.lastModified() }.forEach { file ->
            if (total <= MAX_BYTES * 3 / 4) return
            // The total drops even if delete fails, so the loop can stop above the target.
            total -= file.length()
            file.delete()
        }
    }
}
