package com.melderia.local

import com.melderia.Logger
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Keeps a small poster frame for every video in the local library. The
 * work is bounded twice over: at most [PARALLEL] decodes at a time, and never
 * two decodes of the same file, because several rows that start in the same
 * instant would otherwise grab the frame several times over.
 */
class VideoThumbnails(
    private val dir: File,
    private val grabber: FrameGrabber,
) {
    private val gate = Semaphore(PARALLEL)
    private val failed: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val pruned = AtomicBoolean(false)
    // One lock per poster a decode is underway for. Together with
    // re-checking the disk cache inside the lock, a frame is decoded once,
    // however many rows ask for it.
    private val making = ConcurrentHashMap<String, Mutex>()


    suspend fun thumbnail(file: LocalFile): File? {
        val id = keyOf(file)
        // A failed id is never retried while this instance lives.
        if (id in failed) return null
        val target = File(dir, "$id.jpg")
        cached(target)?.let { return it }
        val lock = making.computeIfAbsent(id) { Mutex() }
        return try {
            lock.withLock {
                when {
                    // A caller that waited on the lock re-checks here, because the previous holder
                    // may have just failed or written the poster.
                    id in failed -> null
                    else -> cached(target) ?: make(file, id, target)
                }
            }
        } finally {
            // Removes the entry only while it still maps to this lock, so a lock that a later
            // caller has just created for the same id is not dropped.
            making.remove(id, lock)
        }
    }


    private suspend fun make(file: LocalFile, id: String, target: File): File? = gate.withPermit {
        withContext(Dispatchers.IO) {
            // Pruning runs once per instance, on its first decode.
            if (pruned.compareAndSet(false, true)) prune()
            dir.mkdirs()
            val part = File(dir, "$id.part")
            val made = try {
                // The frame goes to a ".part" file and is renamed only when it is non-empty, so a
                // half-written poster never passes as cached.
                grabber.grab(file.uri, WIDTH, part) && part.length() > 0 && part.renameTo(target)
            } catch (e: Exception) {
                Logger.w(TAG, "No preview for ${file.name}", e)
                false
            }
            when {
                made -> target
                else -> {
                    part.delete()
                    failed += id
                    null
                }
            }
        }
    }


    private fun cached(target: File): File? = target.takeIf { it.isFile && it.length() > 0 }

    /** Deletes the least recently modified files once the cache holds more than [MAX_CACHED]. */
    private fun prune() {
        val files = dir.listFiles() ?: return
        if (files.size <= MAX_CACHED) return
        // Keeps the 5000 newest by modification time.
        files.sortedByDescending { it.lastModified() }.drop(MAX_CACHED).forEach { it.delete() }
    }

    companion object {
        private const val TAG = "VideoThumbnails"

        const val WIDTH = 320

        // How many frames may be decoded at once.
        private const val PARALLEL = 2

        private const val MAX_CACHED = 5000

        /**
         * The id is a SHA-1 of the file's uri, size and modification time, so
         * a replaced file with a new size or date gets a fresh poster.
         */
        internal fun keyOf(file: LocalFile): String {
            val identity = "${file.uri}|${file.sizeBytes}|${file.modified}"
            // 20 digest bytes give a 40-character hex id.
            return MessageDigest.getInstance("SHA-1")
                .digest(identity.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }
}
