package com.melderia.media.subtitles

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Paths
import java.nio.file.StandardOpenOption

/**
 * The OpenSubtitles file hash: the file's size plus the sums of its first and last 64 KiB read
 * as 64-bit little-endian words, wrapping, as 16 lowercase hex digits. A file shorter than
 * 64 KiB gives both chunks whole, and a last short word is padded with zero bytes.
 */
object OpenSubtitlesHash {
    private const val CHUNK = 64 * 1024L

    /** The hash of the file at [path]; null when it can't be read or is empty. */
    fun compute(path: String): String? =
        runCatching { FileChannel.open(Paths.get(path), StandardOpenOption.READ).use { compute(it) } }.getOrNull()

    /** The hash of [channel]'s whole file; its position is left alone. */
    fun compute(channel: FileChannel): String? {
        val size = channel.size()
        if (size <= 0L) return null
        val length = minOf(CHUNK, size)
        val hash = size + sum(channel, 0L, length) + sum(channel, size - length, length)
        return "%016x".format(hash)
    }

    private fun sum(channel: FileChannel, start: Long, length: Long): Long {
        // Rounded up to whole words; the bytes past the chunk stay zero.
        val buf = ByteBuffer.allocate(((length + 7) / 8 * 8).toInt()).order(ByteOrder.LITTLE_ENDIAN)
        buf.limit(length.toInt())
        while (buf.hasRemaining()) {
            if (channel.read(buf, start + buf.position()) < 0) break
        }
        buf.clear()
        var sum = 0L
        while (buf.hasRemaining()) sum += buf.long
        return sum
    }
}
