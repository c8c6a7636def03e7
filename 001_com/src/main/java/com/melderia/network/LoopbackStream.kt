package com.melderia.network

import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * Small HTTP/1.1 server bound only to the loopback interface.
 *
 * It serves the one currently published remote file under a random tokenized route with byte-range support.
 * Every byte read comes directly from the [RemoteReader], and the route is matched exactly.
 */
class LoopbackStream {
    /**
     * One publication; a request reads it once from `current`, so republishing mid-request does
     * not switch the file under that request.
     */
    private class Published(
        val token: String,
        val name: String,
        val size: Long,
        val reader: RemoteReader,
        val release: () -> Unit,
    ) {
        /**
         * Written inside `releasePublished` and checked before every chunk read, both while
         * holding the reader's lock.
         */
        @Volatile var released = false
    }

    private val server = ServerSocket()
    private val random = SecureRandom()
    private val current = AtomicReference<Published?>(null)
    /**
     * Each connection gets its own pooled daemon thread, so a slow client does not block new
     * accepts or keep the JVM alive.
     */
    private val workers = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "network-stream").apply { isDaemon = true }
    }

    val port: Int

    init {
        // Port 0 lets the system choose a free port, which `port` then records.
        server.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))
        port = server.localPort
        if (!server.inetAddress.isLoopbackAddress) {
            throw IllegalStateException("The stream is not bound to localhost")
        }
        Thread(::acceptLoop, "network-stream-accept").apply {
            isDaemon = true
            start()
        }
    }

    fun publish(fileName: String, size: Long, reader: RemoteReader, release: () -> Unit = {}): String {
        // 16 random bytes become 32 lowercase hex characters.
        val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        // Keeps the text after the last '/' or '\', falls back to "video" when blank, and replaces
        // other characters; e.g. "dir/My Movie.mkv" becomes "My_Movie.mkv", one URL segment.
        val safe = fileName.substringAfterLast('/').substringAfterLast('\\').ifBlank { "video" }
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
        val old = current.getAndSet(Published(token, safe, size.coerceAtLeast(0), reader, release))
        // The swap happens first, so new requests already match the new token while the old entry
        // is released.
        old?.let(::releasePublished)
        return "http://127.0.0.1:$port/t/$token/$safe"
    }

    fun release() {
        current.getAndSet(null)?.let(::releasePublished)
    }

    /**
     * `cancel` runs outside the lock, so it can proceed while a read holds it; the flag and
     * callback wait for that read to finish.
     */
    private fun releasePublished(published: Published) {
        runCatching { published.reader.cancel() }
        synchronized(published.reader) {
            published.released = true
            published.release()
        }
    }

    private fun acceptLoop() {
        while (!server.isClosed) {
            // `accept` throws once the socket is closed, which ends this thread.
            val socket = try { server.accept() } catch (_: Exception) { return }
            workers.execute {
                try {
                    handle(socket)
                } catch (_: Exception) {
                    // A failed request only ends this connection.
                } finally {
                    socket.close()
                }
            }
        }
    }

    private fun handle(socket: Socket) {
        // Reads stall for at most 20 seconds before throwing, which closes the connection.
        socket.soTimeout = 20_000
        val input = socket.getInputStream()
        // Null when the stream ends or 8,192 bytes pass without a blank line.
        val headerText = readHeader(input) ?: return
        val lines = headerText.split("\r\n")
        val firstLine = lines.firstOrNull() ?: return
        val parts = firstLine.split(" ")
        if (parts.size < 2) return
        val method = parts[0]
        if (method != "GET" && method != "HEAD") {
            writeStatus(socket, 405, "Method Not Allowed", 0, null)
            return
        }
        // The query string is dropped, and empty segments are filtered, so "/t/abc/x.mkv/" still
        // matches.
        val path = parts[1].substringBefore('?')
        val stream = current.get()
        val segments = path.split('/').filter { it.isNotEmpty() }
        if (stream == null || segments.size != 3 || segments[0] != "t" ||
            segments[1] != stream.token || segments[2] != stream.name) {
            writeStatus(socket, 404, "Not Found", 0, null)
            return
        }
        val rangeHeader = lines.firstOrNull { it.startsWith("Range:", ignoreCase = true) }
            ?.substringAfter(':')?.trim()
        val range = parseRange(rangeHeader, stream.size)
        if (range == null) {
            writeStatus(socket, 416, "Range Not Satisfiable", 0, "bytes */${stream.size}")
            return
        }
        val (start, end) = range
        val length = end - start + 1
        // Any Range header gets a 206, even one that covers the whole file.
        val partial = rangeHeader != null
        writeStatus(socket, if (partial) 206 else 200, if (partial) "Partial Content" else "OK", length,
            if (partial) "bytes $start-$end/${stream.size}" else null)
        // HEAD receives the same headers as GET but no body.
        if (method == "HEAD" || length == 0L) return
        val output = socket.getOutputStream().buffered()
        val buffer = ByteArray(64 * 1024)
        var offset = start
        var left = length
        while (left > 0) {
            val count = minOf(buffer.size.toLong(), left).toInt()
            val read = synchronized(stream.reader) {
                if (stream.released) -1 else stream.reader.read(offset, buffer, count)
            }
            // Stops once released or when the reader returns no bytes.
            if (read <= 0) break
            output.write(buffer, 0, read)
            offset += read
            left -= read
        }
        output.flush()
    }

    /**
     * Returns inclusive offsets, or null for a 416. With size 1000, "bytes=100-5000" gives
     * 100..999, "bytes=-200" gives 800..999, and "bytes=500-" gives 500..999.
     */
    private fun parseRange(header: String?, size: Long): Pair<Long, Long>? {
        if (size < 0) return null
        // An empty file without Range yields 0..-1, so `length` is 0 and no body is sent.
        if (size == 0L) return if (header == null) 0L to -1L else null
        if (header == null) return 0L to size - 1
        val match = Regex("bytes=(\\d*)-(\\d*)").matchEntire(header) ?: return null
        val startText = match.groupValues[1]
        val endText = match.groupValues[2]
        val start = when {
            startText.isNotEmpty() -> startText.toLongOrNull() ?: return null
            endText.isNotEmpty() -> {
                val suffix = endText.toLongOrNull() ?: return null
                (size - suffix).coerceAtLeast(0)
            }
            else -> return null
        }
        // A start at or past the end, including the suffix "bytes=-0", is unsatisfiable.
        if (start >= size && size > 0) return null
        val end = if (startText.isNotEmpty() && endText.isNotEmpty()) {
            endText.toLongOrNull() ?: return null
        } else {
            size - 1
        }
        if (end < start) return null
        return start to end.coerceAtMost(size - 1)
    }

    /**
     * Every response closes the connection, so each socket serves one request.
     */
    private fun writeStatus(socket: Socket, code: Int, text: String, length: Long, contentRange: String?) {
        val ranges = contentRange?.let { "Content-Range: $it\r\n" }.orEmpty()
        val headers = "HTTP/1.1 $code $text\r\nAccept-Ranges: bytes\r\n" +
            "Content-Type: application/octet-stream\r\nContent-Length: $length\r\n$ranges" +
            "Connection: close\r\n\r\n"
        socket.getOutputStream().write(headers.toByteArray(Charsets.ISO_8859_1))
    }

    /**
     * Reads one byte at a time until CRLF CRLF, so nothing past the header is consumed.
     */
    private fun readHeader(input: InputStream): String? {
        val bytes = ArrayList<Byte>(256)
        while (bytes.size < MAX_HEADER) {
            val value = input.read()
            if (value < 0) return null
            bytes += value.toByte()
            val n = bytes.size
            if (n >= 4 &&
                bytes[n - 4] == '\r'.code.toByte() && bytes[n - 3] == '\n'.code.toByte() &&
                bytes[n - 2] == '\r'.code.toByte() && bytes[n - 1] == '\n'.code.toByte()) {
                return bytes.toByteArray().toString(Charsets.ISO_8859_1)
            }
        }
        return null
    }

    private companion object { const val MAX_HEADER = 8_192 }
}
