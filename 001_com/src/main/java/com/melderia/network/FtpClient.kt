/*
 * Implements a read-only FTP client over one control socket. The constructor connects, expects a
 * 220 greeting, logs in and switches to binary type. Each transfer follows the same order:
 * openData sends PASV and connects a data socket, the command (LIST or RETR) must answer 125 or
 * 150, the data is read to end of stream, and finishTransfer then reads the 226/250 completion
 * reply. list, readFully, size, close and the remote reader's read and close all hold one lock so
 * commands and replies never interleave on the control socket. FtpRemoteReader keeps one RETR
 * stream open across sequential reads, restarts it with REST when asked for another offset, and
 * can be cancelled from another thread.
 */
package com.melderia.network

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * A small read-only FTP client (PASV + LIST + RETR + SIZE + REST) — just enough to browse a
 * server and stream files out of it. One file transfer runs at a time per client.
 */
class FtpClient(
    private val host: String,
    private val port: Int,
    username: String,
    password: String,
    private val timeoutMs: Int = 15_000,
) : Closeable {

    /**
     * Connected in init; every command and reply goes through this one socket.
     */
    private val control: Socket = Socket()
    /**
     * Guards the command/reply sequence on the control socket; it is shared with each
     * FtpRemoteReader.
     */
    private val lock = Any()
    private val reader: BufferedReader
    private val writer: BufferedWriter

    init {
        control.connect(InetSocketAddress(host, port), timeoutMs)
        control.soTimeout = timeoutMs
        reader = control.getInputStream().bufferedReader(Charsets.UTF_8)
        writer = BufferedWriter(OutputStreamWriter(control.getOutputStream(), Charsets.UTF_8))
        if (readReply().code != 220) throw IOException("FTP server refused the connection")
        // A blank username becomes "anonymous"; a 230 reply means no password is needed, while 331
        // asks for PASS, where a blank password is replaced by a fixed default.
        val user = sanitize(username.ifBlank { "anonymous" })
        val userReply = command("USER $user")
        when (userReply.code) {
            230 -> Unit
            331 -> if (command("PASS ${sanitize(password.ifBlank { "melderia" })}").code != 230) {
                throw IOException("FTP login failed")
            }
            else -> throw IOException("FTP login failed")
        }
        // Binary mode, so SIZE and REST count raw bytes; the reply code is not checked.
        command("TYPE I")
    }

    /** Entries of [path] (dot entries already filtered). */
    fun list(path: String): List<FtpListEntry> = synchronized(lock) {
        // PASV must come before LIST, so the data socket is opened first.
        val data = openData()
        val command = if (path.isEmpty()) "LIST" else "LIST ${sanitize(path)}"
        val start = command(command)
        // 125 and 150 both mean the transfer started; on any other code the unused data socket is
        // closed before failing.
        if (start.code != 150 && start.code != 125) {
            data.close()
            throw IOException("FTP can't list that folder")
        }
        // Reads until the server closes the data connection; only then does the completion reply
        // arrive on the control socket.
        val text = data.use { it.getInputStream().bufferedReader(Charsets.UTF_8).readText() }
        finishTransfer()
        // The cap applies after dot entries are removed, so at most MAX_LIST real entries are
        // returned.
        text.lineSequence()
            .mapNotNull(::parseListLine)
            .filter { it.name != "." && it.name != ".." }
            .take(MAX_LIST)
            .toList()
    }

    /** The whole file, capped at [maxBytes]; used for subtitles. */
    fun readFully(path: String, maxBytes: Long, listedSize: Long = -1L): ByteArray = synchronized(lock) {
        // SIZE is preferred; if it fails, a non-negative listedSize is used instead, and if
        // neither is known the cap is enforced only while reading.
        val advertised = runCatching { quotedSize(path) }.getOrNull() ?: listedSize.takeIf { it >= 0 }
        if (advertised != null && advertised > maxBytes) throw IOException("Subtitle is too large")
        val data = openData()
        val start = command("RETR ${sanitize(path)}")
        if (start.code != 150 && start.code != 125) {
            data.close()
            throw IOException("FTP can't read that file")
        }
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var total = 0L
        var overflow = false
        data.getInputStream().use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Example: with maxBytes 10000, total 8192 and a read of 8192, room is 1808, so
                // those bytes are written and overflow is set.
                if (total + read > maxBytes) {
                    val room = (maxBytes - total).toInt()
                    if (room > 0) out.write(buffer, 0, room)
                    overflow = true
                    break
                }
                out.write(buffer, 0, read)
                total += read
            }
        }
        if (overflow) {
            // The data stream is already closed here, so the server answers with 426, 426 then 226,
            // or just 226. Errors are dropped because the size error below is the one reported.
            runCatching { abandonTransfer() }
            throw IOException("Subtitle is too large")
        }
        finishTransfer()
        out.toByteArray()
    }

    /** File size in bytes as reported by SIZE. */
    fun size(path: String): Long = synchronized(lock) { quotedSize(path) }

    private fun quotedSize(path: String): Long {
        val reply = command("SIZE ${sanitize(path)}")
        if (reply.code != 213) throw IOException("FTP can't tell how big that file is")
        // A "213 1234" reply has the message "1234", which parses to 1234; any text after a space
        // is dropped.
        val value = reply.message.trim().substringBefore(' ').toLongOrNull()
        return value ?: throw IOException("FTP can't tell how big that file is")
    }

    /** Seekable reader over one file. */
    fun reader(path: String, size: Long): RemoteReader = FtpRemoteReader(path, size)

    override fun close() = synchronized(lock) {
        // QUIT failures are ignored so the socket is always closed.
        runCatching { command("QUIT") }
        control.close()
    }

    private fun openData(): Socket {
        val reply = command("PASV")
        if (reply.code != 227) throw IOException("FTP server has no passive transfer")
        val groups = Regex("""\(([\d,]+)\)""").find(reply.message)?.groupValues?.get(1)
            ?: throw IOException("FTP server has no passive transfer")
        // Example: "(10,0,0,1,4,1)" splits into six parts, and the port is 4*256+1 = 1025.
        val parts = groups.split(',')
        if (parts.size != 6) throw IOException("FTP server has no passive transfer")
        // The address in the 227 reply is ignored; the data connection goes to the control host.
        val port = parts[4].toInt() * 256 + parts[5].toInt()
        if (port !in 1..65535) throw IOException("FTP server has no passive transfer")
        return Socket().also {
            it.connect(InetSocketAddress(host, port), timeoutMs)
            it.soTimeout = timeoutMs
        }
    }

    private fun finishTransfer() {
        val done = readReply()
        if (done.code != 226 && done.code != 250) throw IOException("FTP transfer didn't finish")
    }

    /** Read the reply to a closed data connection, 426 or 226, and a 226 that follows a 426 at once. */
    private fun abandonTransfer() {
        val first = readReply()
        // ready() is true only when reply bytes are already buffered, so a second reply is read
        // only if it has arrived and the call does not block waiting for it.
        if (first.code == 426 && reader.ready()) {
            val second = readReply()
            if (second.code != 226 && second.code != 250) throw IOException("FTP transfer didn't finish")
        }
    }

    private fun command(line: String): Reply {
        writer.write(line)
        writer.write("\r\n")
        writer.flush()
        return readReply()
    }

    private fun readReply(): Reply {
        val first = reader.readLine() ?: throw IOException("FTP server closed the connection")
        if (first.length < 4) throw IOException("FTP server sent a reply that can't be read")
        val code = first.take(3).toIntOrNull() ?: throw IOException("FTP server sent a reply that can't be read")
        // A space (or any non-dash) after the code marks a single-line reply; a dash starts a
        // multi-line one.
        if (first[3] != '-') return Reply(code, first.substring(4))
        val body = StringBuilder(first.substring(4))
        while (true) {
            val next = reader.readLine() ?: throw IOException("FTP server closed the connection")
            // The reply ends at the line that starts with the same code followed by a space;
            // middle lines lose their "code-" prefix and are joined by newlines.
            if (next.startsWith("$code ")) return Reply(code, body.toString())
            body.append('\n').append(next.removePrefix("$code-"))
        }
    }

    /**
     * Holds at most one open RETR; position is the file offset that the open stream will deliver
     * next (-1 before any read), socket is atomic so cancel can reach it without the lock, and
     * transfer is true while the server still owes a completion reply.
     */
    private inner class FtpRemoteReader(private val path: String, private val size: Long) : RemoteReader, Closeable {
        private var stream: InputStream? = null
        private val socket = AtomicReference<Socket?>(null)
        private val transfer = AtomicBoolean(false)
        private val cancelled = AtomicBoolean(false)
        private var position = -1L

        override fun read(offset: Long, buffer: ByteArray, length: Int): Int = synchronized(lock) {
            // Returns 0 once cancelled or at or past the end of the file.
            if (cancelled.get() || offset >= size) return 0
            // Example: a read at 0 for 4096 bytes leaves position at 4096, so a read at 4096
            // continues the same stream, while a read at 100000 ends it and sends REST 100000.
            if (stream == null || offset != position) {
                // A non-sequential read restarts the transfer at the new offset.
                stream?.also { endTransfer() }
                stream = try {
                    openRetr(offset)
                } catch (error: IOException) {
                    endTransfer()
                    // An open failure caused by cancel reports 0 instead of an error.
                    if (cancelled.get()) return 0 else throw error
                }
                position = offset
            }
            val input = stream ?: return 0
            var got = 0
            while (got < length) {
                if (cancelled.get()) {
                    endTransfer()
                    // Returns whatever was copied before the cancel.
                    return if (got > 0) got else 0
                }
                val read = try {
                    input.read(buffer, got, length - got)
                } catch (_: SocketTimeoutException) {
                    continue // nothing arrived yet — re-check cancelled, then keep waiting
                } catch (_: IOException) {
                    endTransfer() // connection gone; report what arrived so far
                    return if (got > 0) got else 0
                }
                // At end of stream the state is cleared before the completion reply is read, so a
                // later endTransfer does not try to abandon a finished transfer; got may then be
                // less than length.
                if (read < 0) {
                    stream = null
                    transfer.set(false)
                    socket.set(null)
                    runCatching { input.close() }
                    try {
                        finishTransfer()
                    } catch (_: IOException) {
                        // the data all arrived; a botched transfer-complete reply costs nothing here
                    }
                    break
                }
                got += read
            }
            // The next read at this offset continues the stream; after end of stream, stream is
            // null and the next read reopens.
            position += got
            got
        }

        private fun openRetr(offset: Long): InputStream {
            val data = openData()
            data.soTimeout = DATA_POLL_MS // so a stalled pull still notices cancel()
            socket.set(data)
            // REST is sent only for a nonzero offset, and the server must answer 350.
            if (offset > 0) {
                val rest = command("REST $offset")
                if (rest.code != 350) {
                    data.close()
                    socket.set(null)
                    throw IOException("FTP server can't resume")
                }
            }
            val start = command("RETR ${sanitize(path)}")
            if (start.code != 150 && start.code != 125) {
                data.close()
                socket.set(null)
                throw IOException("FTP can't read that file")
            }
            // Set only after RETR is accepted, so endTransfer reads closing replies only when the
            // server is actually sending.
            transfer.set(true)
            return data.getInputStream()
        }

        private fun endTransfer() {
            // With no transfer in progress, only the local stream is closed; otherwise the 426/226
            // replies are consumed so the next command sees its own reply.
            if (!transfer.compareAndSet(true, false)) {
                runCatching { stream?.close() }
                stream = null
                socket.set(null)
                return
            }
            runCatching { stream?.close() }
            stream = null
            socket.set(null)
            runCatching { abandonTransfer() }
        }

        /**
         * Takes no lock, so it can run while read holds it; closing the socket makes a blocked
         * read throw, which read treats as the end.
         */
        override fun cancel() {
            cancelled.set(true)
            socket.get()?.let { open ->
                runCatching { open.shutdownInput() }
                runCatching { open.close() }
            }
        }

        override fun close() = synchronized(lock) {
            endTransfer()
        }
    }

    /**
     * code is the three-digit status; message is the text after it, with multi-line bodies joined
     * by newlines.
     */
    private data class Reply(val code: Int, val message: String)

    companion object {
        /**
         * Maximum entries list returns.
         */
        private const val MAX_LIST = 5000
        /**
         * Data socket read timeout used by the remote reader to poll for cancellation.
         */
        private const val DATA_POLL_MS = 500

        /** Secrets and filenames must never smuggle control characters into the command stream. */
        fun sanitize(value: String): String {
            // CR or LF would end the command line early and let the rest become a second command;
            // NUL is rejected too.
            if (value.any { it == '\r' || it == '\n' || it == '\u0000' }) {
                throw IOException("That name can't be used")
            }
            return value
        }

        fun parseListLine(line: String): FtpListEntry? {
            val trimmed = line.trim()
            // Unix listings start with a "total N" line, which is not an entry.
            if (trimmed.isEmpty() || trimmed.startsWith("total ")) return null
            return parseUnix(trimmed) ?: parseWindows(trimmed)
        }

        private fun parseUnix(line: String): FtpListEntry? {
            // Groups are the type letter (d, l or -), the size column, and everything after the
            // three date/time fields as the name.
            val match = Regex(
                """^([dl\-])[A-Za-z\-]+\s+\d+\s+\S+\s+\S+\s+(\d+)\s+\S+\s+\S+\s+\S+\s+(.+)$"""
            ).matchEntire(line) ?: return null
            // A link's name is the text before " -> "; the target follows. Other names pass through whole.
            val listed = match.groupValues[3]
            // Example: "clip -> media/clip.mkv" gives the name "clip".
            val rawName = (if (match.groupValues[1] == "l") listed.substringBefore(" -> ") else listed).trim()
            if (rawName.isEmpty()) return null
            return FtpListEntry(
                name = rawName,
                directory = match.groupValues[1] == "d",
                size = match.groupValues[2].toLongOrNull() ?: 0L,
            )
        }

        private fun parseWindows(line: String): FtpListEntry? {
            // Matches DOS-style lines: a date, a time with AM/PM, then either <DIR> or a byte
            // count, then the name.
            val match = Regex(
                """^\d{2}-\d{2}-\d{2}\s+\d{2}:\d{2}(?:AM|PM)\s+(<DIR>|\d+)\s+(.+)$""",
                RegexOption.IGNORE_CASE,
            ).matchEntire(line) ?: return null
            val marker = match.groupValues[1]
            // Directories get size 0, and a byte count that does not fit in a Long also becomes 0.
            val directory = marker.equals("<DIR>", ignoreCase = true)
            return FtpListEntry(
                name = match.groupValues[2].trim(),
                directory = directory,
                size = if (directory) 0L else marker.toLongOrNull() ?: 0L,
            )
        }
    }
}
