package com.melderia.relay

import com.melderia.Logger
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.BitSet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One file held by the relay cache: blocks of [BLOCK] bytes of an upstream
 * resource, written sparsely into a `rw` file, so a block's presence in
 * [blocks] means it actually contains upstream data.
 *
 * Optionally also [partialBlocks]: a block that's still being downloaded
 * has `partial[index]` bytes downloaded from its start — readers can already
 * serve those as long as they don't try to go past that point before the
 * block completes.
 *
 * The block bookkeeping is synchronized on this object; reads and writes of
 * the [RandomAccessFile] lock on [raf] instead, so file I/O doesn't hold up
 * the bookkeeping.
 */
class CachedFile(
    private val file: File,
    val size: Long,
    val created: Long,
    val partialBlocks: Boolean = false,
) {
    private val raf = RandomAccessFile(file, "rw")
    private val blocks = BitSet()
    private val partial = HashMap<Int, Long>()
    private val partialAnnounced = HashMap<Int, Long>()
    /**
     * Ceiling division, so a short tail still gets a block: a size of 2,500,000 gives 3 blocks,
     * the last holding 402,848 bytes.
     */
    private val blockCount = ((size + BLOCK - 1) / BLOCK).toInt()

    @Volatile var lastUsed = created
    @Volatile private var deleted = false

    /** Bumps whenever new data becomes readable or the entry is deleted. */
    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version.asStateFlow()

    /** Running sum of fully-downloaded block lengths. Updated incrementally as
     *  each block finishes rather than counted from the BitSet on each query. */
    private var completeBytes = 0L

    val cachedBytes get() = synchronized(this) { completeBytes }

    val complete get() = synchronized(this) { blocks.cardinality() == blockCount }

    /** The file's path once every block is present and the entry hasn't been
     *  deleted, so it can be served from disk directly. */
    fun pathIfComplete(): String? =
        if (complete && !deleted) file.absolutePath else null

    fun blockOf(offset: Long) = (offset / BLOCK).toInt()
    fun blockStart(index: Int) = index * BLOCK.toLong()
    fun blockLength(index: Int) = minOf(BLOCK.toLong(), size - blockStart(index))

    fun has(index: Int) = synchronized(this) { index in 0 until blockCount && blocks[index] }

    fun firstMissing(index: Int = 0): Int? = synchronized(this) {
        val next = blocks.nextClearBit(index.coerceAtLeast(0))
        if (next < blockCount) next else null
    }

    /** Bytes of complete+partial data available contiguously starting at
     *  [offset], or 0 if that block isn't started yet. */
    fun availableFrom(offset: Long): Long = synchronized(this) {
        if (offset >= size) return 0
        val index = blockOf(offset)
        // For an incomplete block only its downloaded prefix counts; an offset past that prefix
        // gives 0.
        if (!blocks[index]) {
            val partialEnd = blockStart(index) + partialOf(index)
            return (partialEnd - offset).coerceAtLeast(0)
        }
        // Skip across any contiguous run of complete blocks starting here.
        val extendedTo = blocks.nextClearBit(index).coerceAtMost(blockCount)
        // blockStart(blockCount) can pass size when the last block is short, so the run is capped
        // at the file's end.
        val completeEnd = minOf(size, blockStart(extendedTo))
        val runBytes = completeEnd - offset
        // If the block right after this run is partially there, include that too.
        val afterRun = extendedTo
        return if (afterRun < blockCount) runBytes + partialOf(afterRun) else runBytes
    }

    /** Bytes of [index] downloaded so far while it's still being written. */
    fun partialOf(index: Int) = synchronized(this) {
        if (blocks[index]) 0 else partial[index] ?: 0
    }

    /** Records how many bytes of the still-downloading block [index] are on
     *  disk. Fires a change-event once [PARTIAL_STEP] more bytes have arrived
     *  since the last one. */
    fun notePartial(index: Int, bytes: Long): Unit = synchronized(this) {
        if (!partialBlocks || deleted || index !in 0 until blockCount || blocks[index]) return
        val capped = minOf(bytes, blockLength(index))
        val previous = partial[index] ?: 0
        // Only growth is kept, so a stale or repeated report never moves the partial count
        // backwards.
        if (capped <= previous) return
        partial[index] = capped
        val announced = partialAnnounced[index] ?: 0
        // The version bumps at most once per PARTIAL_STEP per block: reports of 100,000 then
        // 200,000 bytes announce only the second. announcePartial flushes what is left.
        if (capped - announced >= PARTIAL_STEP) {
            partialAnnounced[index] = capped
            _version.value++
        }
    }

    /** Announces any partial progress that [notePartial] hasn't signalled yet. */
    fun announcePartial(): Unit = synchronized(this) {
        if (!partialBlocks || deleted) return
        var any = false
        for ((index, bytes) in partial) {
            if ((partialAnnounced[index] ?: 0) < bytes) {
                partialAnnounced[index] = bytes
                any = true
            }
        }
        if (any) _version.value++
    }

    fun write(offset: Long, data: ByteArray, length: Int): Unit = synchronized(raf) {
        if (deleted) return
        raf.seek(offset)
        raf.write(data, 0, length)
    }

    @Synchronized
    fun markComplete(index: Int) {
        if (deleted || index !in 0 until blockCount || blocks[index]) return
        blocks.set(index)
        // The guard above lets each block be counted once, so completeBytes stays equal to the
        // summed lengths of the set blocks.
        completeBytes += blockLength(index)
        // partialOf already returns 0 for a set block; dropping the entries stops announcePartial
        // from re-signalling it.
        partial.remove(index)
        partialAnnounced.remove(index)
        _version.value++
    }

    /** @return bytes read, or -1 if past the end of the file or the entry was
     *  evicted mid-read. */
    fun read(offset: Long, buffer: ByteArray, length: Int): Int = synchronized(raf) {
        if (deleted) return -1
        raf.seek(offset)
        raf.read(buffer, 0, length)
    }

    fun copyTo(out: OutputStream) {
        val copyBuffer = ByteArray(COPY_BUFFER)
        var position = 0L
        while (position < size) {
            val wanted = minOf(copyBuffer.size.toLong(), size - position).toInt()
            val read = read(position, copyBuffer, wanted)
            // A read of -1 (deleted or at end of file) or 0 would otherwise stall or loop, so the
            // copy fails instead.
            if (read <= 0) throw IOException("the cached copy went away")
            out.write(copyBuffer, 0, read)
            position += read
        }
    }

    /** Close the handle first, thread-safely, before the file goes away under
     *  it — `read`/`write` see [deleted] and back off rather than touching a
     *  stale `raf`. */
    @Synchronized
    internal fun delete() {
        // Set before closing, so a read or write that takes the raf lock afterwards returns early
        // instead of using a closed handle.
        deleted = true
        // Taking the raf lock waits for any read or write in progress to finish before closing.
        synchronized(raf) { runCatching { raf.close() } }
        // A file that is already gone counts as deleted; only one that still exists is logged.
        if (!file.delete() && file.exists()) Logger.w("RelayCache", "Couldn't delete ${file.name}")
        // Wakes collectors of version so they can see isDeleted.
        _version.value++
    }

    val isDeleted get() = deleted

    private companion object {
        const val BLOCK = 1_048_576L
        const val COPY_BUFFER = 262_144
        const val PARTIAL_STEP = 131_072L
    }
}
