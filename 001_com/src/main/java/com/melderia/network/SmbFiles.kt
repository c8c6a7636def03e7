/*
 * Opens one SMB disk share when built and keeps the client, connection and share open until close.
 * Construction either ends with a connected share or closes the client and throws an IOException.
 * Every read turns a slash path into a share path through smbPath, and open gives read-only
 * handles to both reader and readFully.
 */
package com.melderia.network

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.share.DiskShare
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException

/** One SMB share on [host], signed in as [username] (a guest when blank), through smbj. */
class SmbFiles(host: String, port: Int, username: String, password: String, share: String) : Closeable {
    private val client = SMBClient()
    private val connection: Connection
    private val disk: DiskShare

    init {
        try {
            connection = client.connect(host, port)
            val auth = if (username.isBlank()) AuthenticationContext.guest()
                else AuthenticationContext(username, password.toCharArray(), "")
            disk = connection.authenticate(auth).connectShare(share) as? DiskShare
                ?: throw IOException("$share isn't a folder share")
        } catch (e: Exception) {
            // On any failure the client is closed before rethrowing, and non-IO errors are
            // wrapped, so callers only need to catch IOException.
            runCatching { client.close() }
            throw if (e is IOException) e else IOException(e.message ?: "Couldn't connect to $host", e)
        }
    }

    /** The folders and files in [directory] ("" is the share's top). */
    fun list(directory: String): List<SmbListEntry> =
        disk.list(smbPath(directory)).filter { it.fileName != "." && it.fileName != ".." }.map {
            SmbListEntry(
                it.fileName,
                it.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value != 0L,
                it.endOfFile,
            )
        }

    /** A reader of the file at [path], open until the reader is cancelled. */
    fun reader(path: String): RemoteReader = SmbFileReader(open(path))

    /** The file at [path], refused when longer than [maxBytes]. */
    fun readFully(path: String, maxBytes: Long): ByteArray = open(path).use { file ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        var offset = 0L
        while (true) {
            // The offset moves forward by each count read; a count of zero or less ends the loop.
            val n = file.read(buffer, offset, 0, buffer.size)
            if (n <= 0) break
            offset += n
            // The limit is checked before the chunk is kept: with maxBytes 100000, reads of 65536
            // and then 131072 total throw on the second read.
            if (offset > maxBytes) throw IOException("$path is larger than $maxBytes bytes")
            out.write(buffer, 0, n)
        }
        out.toByteArray()
    }

    override fun close() {
        // Releases the share, then the connection, then the client; each failure is ignored so the
        // later closes still run.
        runCatching { disk.close() }
        runCatching { connection.close() }
        runCatching { client.close() }
    }

    private fun open(path: String) = disk.openFile(
        smbPath(path), setOf(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null,
    )

    /**
     * For example, "/Shows/a.mkv/" becomes "Shows\a.mkv", and "" stays "", which is the share's
     * top.
     */
    private fun smbPath(path: String) = path.trim('/').replace('/', '\\')
}
