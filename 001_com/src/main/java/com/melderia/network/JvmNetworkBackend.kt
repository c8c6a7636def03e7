/*
 * Lists and opens files on FTP or SMB servers, picking the client from the location's protocol,
 * and passes opened readers to a loopback stream for playback. Each call builds a fresh client.
 * list closes it through use, while open keeps it alive inside the returned OpenedRemote, whose
 * close lambda releases both reader and client. Opening first lists the parent directory to
 * confirm the file exists, then reads the subtitle sidecars that subtitleSiblings picks from that
 * same listing. publish and releasePublished both go through one shared LoopbackStream.
 */
package com.melderia.network

import com.melderia.media.subtitleSiblings
import java.io.Closeable
import java.io.File
import java.io.IOException

class JvmNetworkBackend(cacheDir: File) : NetworkBackend {
    /**
     * Held for the backend's lifetime, so everything published goes through this one stream until
     * releasePublished.
     */
    private val stream = LoopbackStream()

    override suspend fun list(location: NetworkLocation, directory: String): List<NetworkEntry> =
        when (location.protocol) {
            "ftp" -> {
                ftp(location).use { ftp -> ftp.list(directory).map { NetworkEntry(it.name, it.directory, it.size) } }
            }
            "smb" -> {
                smb(location).use { smb -> smb.list(directory).map { NetworkEntry(it.name, it.directory, it.size) } }
            }
            else -> throw IllegalArgumentException("Unknown network type")
        }

    override suspend fun open(location: NetworkLocation, path: String): OpenedRemote {
        // Example: "movies/a.mkv" splits into directory "movies" and name "a.mkv". With no slash,
        // "a.mkv" gives directory "" and name "a.mkv".
        val directory = path.substringBeforeLast('/', "")
        val name = path.substringAfterLast('/')
        when (location.protocol) {
            "ftp" -> {
                // On success the client's ownership passes to OpenedRemote, so every failure path
                // before that closes it before rethrowing.
                val ftp = ftp(location)
                val files =
                    runCatching { ftp.list(directory) }.onFailure { ftp.close() }
                        .getOrThrow()
                val entry = files.firstOrNull { !it.directory && it.name == name } ?: run {
                    ftp.close()
                    throw IOException("That file isn't there")
                }
                // Plain files with their listed sizes, reused for the sidecar search so no second
                // listing is needed.
                val names = files.filter { !it.directory }.map { it.name to it.size }
                // A link is listed with its own size, so SIZE, which follows it, is preferred.
                val fileSize = runCatching { ftp.size(path) }.getOrDefault(entry.size)
                val remote = runCatching { ftp.reader(path, fileSize) }.onFailure { ftp.close() }.getOrThrow()
                val subtitles = sidecarBytes(names, name) { sidecar, size ->
                    ftp.readFully(join(directory, sidecar), MAX_SUBTITLE, size)
                }
                return OpenedRemote(fileSize, remote, subtitles) {
                    (remote as? Closeable)?.close()
                    ftp.close()
                }
            }
            "smb" -> {
                val smb = smb(location)
                val files =
                    runCatching { smb.list(directory) } .onFailure { smb.close() }
                        .getOrThrow()
                val entry = files.firstOrNull { !it.directory && it.name == name } ?: run {
                    smb.close()
                    throw IOException("That file isn't there")
                }
                val names = files.filter { !it.directory }.map { it.name to it.size }
                val remote = runCatching { smb.reader(path) }.onFailure { smb.close() }.getOrThrow()
                // SMB sidecar reads ignore the listed size and are limited only by MAX_SUBTITLE.
                val subtitles = sidecarBytes(names, name) { sidecar, _ ->
                    smb.readFully(join(directory, sidecar), MAX_SUBTITLE)
                }
                // Unlike FTP, the SMB size comes straight from the directory entry.
                return OpenedRemote(entry.size, remote, subtitles) {
                    remote.cancel()
                    smb.close()
                }
            }
            else -> throw IllegalArgumentException("Unknown network type")
        }
    }

    override fun publish(fileName: String, size: Long, reader: RemoteReader, release: () -> Unit): String =
        stream.publish(fileName, size, reader, release)

    override fun releasePublished() = stream.release()

    private fun ftp(location: NetworkLocation) =
        FtpClient(location.host, location.port, location.username, location.password)

    private fun smb(location: NetworkLocation) =
        SmbFiles(
            location.host,
            location.port,
            location.username,
            location.password,
            location.share,
        )

    /**
     * An empty directory means the root, so no leading slash is added.
     */
    private fun join(directory: String, name: String) =
        if (directory.isEmpty()) name else "$directory/$name"

    private fun sidecarBytes(
        files: List<Pair<String, Long>>,
        videoName: String,
        read: (String, Long) -> ByteArray,
    ): List<NamedBytes> {
        val entries = files.map { it.first }
        val siblings = subtitleSiblings(videoName, entries)
        // An .idx subtitle also needs its .sub companion from the same listing.
            val paired = siblings.mapNotNull { sub ->
            if (!sub.endsWith(".idx", ignoreCase = true)) return@mapNotNull null
            // Example: "film.idx" becomes "film." plus "sub", giving "film.sub". The match ignores
            // case, so the name is returned in the listing's own spelling.
            val companion = sub.dropLast(3) + "sub"
            entries.firstOrNull { it.equals(companion, ignoreCase = true) }
        }
        val all = siblings + paired
        return all.mapNotNull { name ->
            val size = files.firstOrNull { it.first == name }?.second ?: -1L
            // A sidecar that fails to read is dropped, so the video still opens.
            runCatching { NamedBytes(name, read(name, size)) }.getOrNull()
        }
    }

    private companion object {
        /**
         * 8 × 1024 × 1024 = 8,388,608 bytes, the cap for each subtitle read.
         */
        const val MAX_SUBTITLE = 8L * 1024 * 1024
    }
}
