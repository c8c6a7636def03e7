package com.melderia.relay

import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking

/**
 * The player's way to relayed files: a small HTTP server on the loopback interface that serves
 * each published transfer under a random token, with Range, from its cache (waiting for bytes
 * still to come), and a growing file as an HLS playlist of byte ranges.
 */
internal class RelayStream {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val random = SecureRandom()
    /**
     * Maps each token to its transfer. It is concurrent because publish and unpublish run on
     * caller threads while workers read it.
     */
    private val published = ConcurrentHashMap<String, RelayTransfer>()
    /**
     * Daemon threads do not keep the JVM alive. The cached pool gives each concurrent connection
     * its own thread, since a read may block waiting for bytes.
     */
    private val workers = Executors.newCachedThreadPool { r -> Thread(r, "relay-stream").apply { isDaemon = true } }
    private val port = server.localPort

    init {
        Thread({
            while (!server.isClosed) {
                // Any accept failure, including the socket being closed, ends the accept thread.
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                // Closes the socket after one request; runCatching keeps one failed connection
                // from reaching the pool.
                workers.execute { socket.use { runCatching { handle(it) } } }
            }
        }, "relay-stream-accept").apply { isDaemon = true }.start()
    }

    /** The URL the player opens for [t]: its playlist when it is still growing, else the file. */
    fun publish(t: RelayTransfer): String {
        // Turns 16 random bytes into 32 lowercase hex characters.
        val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        published[token] = t
        // For "show.mkv" the name is "media.mkv", and without a dot it is "media.bin". handle
        // ignores this name except to compare it with PLAYLIST.
        val name = if (t.growing != null) PLAYLIST else "media." + t.file.name.substringAfterLast('.', "bin").filter(Char::isLetterOrDigit)
        return "http://127.0.0.1:$port/r/$token/$name"
    }

    /** Forgets every URL of [t]. */
    fun unpublish(t: RelayTransfer) {
        // Compares by identity, so every token that points to this transfer is dropped.
        published.values.removeAll { it === t }
    }

    fun owns(url: String?): Boolean = url != null && url.startsWith("http://127.0.0.1:$port/r/")

    private fun handle(socket: Socket) {
        // A 30-second read timeout frees a worker whose client stalls.
        socket.soTimeout = 30_000
        // A header that never ends, or runs past 8192 characters, gets no response at all.
        val lines = readHeader(socket.getInputStream())?.split("\r\n") ?: return
        val parts = lines.first().split(" ")
        // For "GET /r/ab12/media.mkv?x=1 HTTP/1.1" this gives ["r", "ab12", "media.mkv"].
        val path = parts.getOrNull(1)?.substringBefore('?')?.split('/')?.filter { it.isNotEmpty() } ?: return
        val t = path.takeIf { it.size == 3 && it[0] == "r" }?.let { published[it[1]] }
        if (t == null) return status(socket, "404 Not Found", 0, null, null)
        val growing = t.growing
        // Asking for index.m3u8 on a fixed-size file falls through and serves the bytes.
        if (path[2] == PLAYLIST && growing != null) {
            // Blocks the worker thread until the index is refreshed, so the playlist reflects the
            // latest length.
            val snapshot = runBlocking { growing.refresh() }
            val body = growing.playlist.render(snapshot, "http://127.0.0.1:$port/r/${path[1]}/media." +
                GrowingPlaylist.extension(growing.contentType)).toByteArray()
            status(socket, "200 OK", body.size.toLong(), null, "application/vnd.apple.mpegurl")
            socket.getOutputStream().apply { write(body); flush() }
            return
        }
        // Only "bytes=a-" and "bytes=a-b" match. A suffix range such as "bytes=-500", or a list of
        // ranges, is treated as no range and gets a 200 response.
        val range = lines.firstOrNull { it.startsWith("Range:", ignoreCase = true) }?.substringAfter(':')?.trim()
            ?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it) }
        val size = if (growing != null) growing.state.value.length else t.file.size
        val start = range?.groupValues?.get(1)?.toLong() ?: 0L
        // For a 1000-byte file, no range gives 0..999 and "bytes=500-" gives 500..999.
        // "bytes=2000-3000" becomes 2000..999 and is answered with 416. A growing file keeps an
        // explicit end beyond its current length.
        val end = (range?.groupValues?.get(2)?.toLongOrNull() ?: (size - 1)).coerceAtMost(if (growing != null) Long.MAX_VALUE else size - 1)
        // A growing file's total is unknown, so "*" is sent in place of the size.
        if (start > end) return status(socket, "416 Range Not Satisfiable", 0, "bytes */${if (growing != null) "*" else size}", null)
        val total = if (growing != null) "*" else "$size"
        if (range != null) status(socket, "206 Partial Content", end - start + 1, "bytes $start-$end/$total", null)
        else status(socket, "200 OK", end - start + 1, null, null)
        val out = socket.getOutputStream().buffered()
        val buffer = ByteArray(65_536)
        var offset = start
        // t.read waits for missing bytes and returns -1 at the end or after its wait runs out,
        // which ends the copy.
        while (offset <= end) {
            val n = t.read(offset, buffer, minOf(buffer.size.toLong(), end - offset + 1).toInt())
            if (n <= 0) break
            out.write(buffer, 0, n)
            offset += n
        }
        out.flush()
    }

    private fun status(socket: Socket, code: String, length: Long, contentRange: String?, type: String?) {
        // Connection: close matches the handling of one request per socket.
        val head = "HTTP/1.1 $code\r\nAccept-Ranges: bytes\r\nContent-Type: ${type ?: "application/octet-stream"}\r\n" +
            "Content-Length: $length\r\n" + (contentRange?.let { "Content-Range: $it\r\n" } ?: "") + "Connection: close\r\n\r\n"
        socket.getOutputStream().write(head.toByteArray(Charsets.ISO_8859_1))
    }

    /**
     * Reads one byte at a time so it stops exactly at the blank line without taking body bytes.
     * trimEnd drops the closing CRLFs, so the split leaves no empty last line.
     */
    private fun readHeader(input: InputStream): String? {
        val bytes = StringBuilder()
        while (bytes.length < 8_192) {
            val b = input.read()
            if (b < 0) return null
            bytes.append(b.toChar())
            if (bytes.endsWith("\r\n\r\n")) return bytes.toString().trimEnd()
        }
        return null
    }

    private companion object { const val PLAYLIST = "index.m3u8" }
}
