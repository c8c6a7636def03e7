/*
 * Tests NetworkLibrary against real FTP (pyftpdlib) and SMB (smbd) servers on loopback. Both serve
 * one temporary share folder that holds Show with two copied clips and an .srt. A single instance
 * serves every test: media, ftp and smb are lazy, so each server starts with the first test that
 * needs it, and stop destroys every process that was started. library gives each call its own
 * settings store and cache under a name, so two calls with the same name act like a restart that
 * rereads the saved places. Other tests check FtpClient seeking, LoopbackStream's range answers,
 * form checks and an episode read from a share file's name.
 */
package com.melderia.network

import com.melderia.containerAt
import com.melderia.data.desktopSettingsStore
import com.melderia.media.EpisodeInfo
import com.melderia.player.MpvPlayer
import com.melderia.player.MpvPlayerTest
import com.melderia.ui.mobile.shareProblem
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.CleanupMode
import org.junit.jupiter.api.io.TempDir

/**
 * The saved places through NetworkLibrary against Debian's pyftpdlib and smbd on loopback, each
 * serving a folder with a subfolder of two clips and an .srt; and the rules they rest on.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NetworkSharesTest {
    /**
     * NEVER keeps the share folder in place while the server processes started from it are still
     * running.
     */
    @TempDir(cleanup = CleanupMode.NEVER)
    lateinit var dir: File

    private val started = ArrayList<Process>()
    /**
     * The ports come from binding 0 and closing the socket, then go to each server on its command
     * line.
     */
    private val ftpPort = ServerSocket(0).use { it.localPort }
    private val smbPort = ServerSocket(0).use { it.localPort }

    /**
     * Lazy, so the share is laid out once; later tests add their own files into the same folder.
     */
    private val media: File by lazy {
        val show = File(dir, "share/Show").apply { mkdirs() }
        File(MpvPlayerTest.clip).copyTo(File(show, "Ep 1.mkv"))
        File(MpvPlayerTest.clip).copyTo(File(show, "Ep 2.mkv"))
        // The cue starts at 0.5 s, and its text is what the tests look for in the staged copy.
        File(show, "Ep 1.srt").writeText("1\n00:00:00,500 --> 00:00:04,000\nFrom the share\n")
        File(dir, "share")
    }

    /**
     * Tries a TCP connect every 50 ms until the server accepts, failing after 15 s.
     */
    private fun await(port: Int) {
        val end = System.currentTimeMillis() + 15_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "server on $port did not start" }
            Thread.sleep(50)
        }
    }

    // In a session of their own, so that a server's signals to its process group stay there.
    private fun start(vararg command: String): Process =
        ProcessBuilder("setsid", *command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().also { started += it }

    private val ftp: NetworkLocation by lazy {
        // Serves the share folder on the chosen port, for one user with a password.
        start("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "$ftpPort", "-d", media.path, "-u", "ann", "-P", "pw")
        await(ftpPort)
        NetworkLocation("ftp1", "ftp", "127.0.0.1", ftpPort, "ann", "pw", name = "FTP")
    }

    private val smb: NetworkLocation by lazy {
        val conf = File(dir, "smb.conf")
        val state = File(dir, "samba")
        // Every Samba state path sits under the temporary folder, so smbd needs no system
        // directories.
        for (d in listOf("private", "lock", "state", "cache", "pid", "ncalrpc")) File(state, d).mkdirs()
        // Standalone server, loopback only, NetBIOS off and SMB2 at the least, with its user
        // database under the temporary folder; map to guest = never makes a wrong password fail
        // instead of falling back to guest.
        conf.writeText("""
            [global]
            server role = standalone server
            smb ports = $smbPort
            interfaces = 127.0.0.1
            bind interfaces only = yes
            disable netbios = yes
            server min protocol = SMB2
            private dir = $state/private
            lock directory = $state/lock
            state directory = $state/state
            cache directory = $state/cache
            pid directory = $state/pid
            ncalrpc dir = $state/ncalrpc
            passdb backend = tdbsam:$state/passdb.tdb
            log file = $state/log.%m
            map to guest = never
            [media]
            path = ${media.path}
            read only = yes
        """.trimIndent())
        // The SMB user is this machine's root, as the tests and CI run; its password is the share's own.
        val add = ProcessBuilder("smbpasswd", "-c", conf.path, "-s", "-a", "root").redirectErrorStream(true).start()
        // With -s, smbpasswd reads the new password twice from standard input.
        add.outputStream.use { it.write("pw\npw\n".toByteArray()) }
        // The exit code is checked after standard input is closed, and on failure the merged
        // output goes into the message.
        check(add.waitFor() == 0) { "smbpasswd failed: " + add.inputStream.bufferedReader().readText() }
        // --foreground keeps smbd as the started process, so stop can destroy it.
        start("smbd", "--foreground", "--no-process-group", "--configfile=${conf.path}")
        await(smbPort)
        NetworkLocation("smb1", "smb", "127.0.0.1", smbPort, "root", "pw", share = "media", name = "SMB")
    }

    @AfterAll
    fun stop() = started.forEach { it.destroy() }

    /** A library over its own settings in [name], once it [loaded] them; [block] runs with it, and the store is let go after. */
    private fun <T> library(name: String, loaded: Boolean = true, block: suspend (NetworkLibrary) -> T): T = runBlocking {
        // Each call has its own job, so finally cancels and waits for the store's work before a
        // later call with the same name reads the folder.
        val job = Job()
        val scope = CoroutineScope(Dispatchers.IO + job)
        val store = desktopSettingsStore(File(dir, name).apply { mkdirs() }, scope)
        try {
            // The library and its backend share the name's cache folder.
            val lib = NetworkLibrary(store, scope, File(dir, "$name-cache"), networkBackend(File(dir, "$name-cache")))
            // Waits until locations is filled, but only when the store has saved places; with none
            // saved, the loop ends at once.
            if (loaded) withTimeout(5_000) { while (lib.locations.value.isEmpty() && store.loadNetworkLocations().isNotEmpty()) delay(20) }
            block(lib)
        } finally {
            job.cancelAndJoin()
        }
    }

    /** Browses into Show, opens Ep 1 with its subtitle, plays it in libmpv and seeks, through the loopback stream. */
    private suspend fun browseAndPlay(lib: NetworkLibrary, place: NetworkLocation) {
        lib.add(place)
        // check lists the place's root, where Show must appear as a directory.
        assertTrue(lib.check(place).any { it.name == "Show" && it.directory })
        assertEquals(listOf("Ep 1.mkv", "Ep 1.srt", "Ep 2.mkv"), lib.list(place.id, "Show").map { it.name }.sorted())
        val opened = lib.openForPlayback(NetworkUris.of(place.id, "Show/Ep 1.mkv"))
        assertEquals("Ep 1.mkv", opened.fileName)
        // The sidecar's URL is a file URI, so it is read straight from disk.
        assertTrue("From the share" in File(java.net.URI(opened.sidecars.single().url)).readText())
        MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no")).use { player ->
            player.load(opened.playbackUrl, paused = true)
            withTimeout(15_000) { while (!player.isFileLoaded) delay(20) }
            // The staged subtitle is one the player takes.
            assertTrue(player.command(arrayOf("sub-add", opened.sidecars.single().url, "auto")))
            withTimeout(15_000) { while (player.tracks.value.none { it.external }) delay(20) }
            player.seek(3.0)
            // The seek counts as done once the position is between 2.9 and 3.2 s.
            withTimeout(15_000) { while (player.state.value.position !in 2.9..3.2) delay(20) }
        }
        // The stream is released after the player has closed.
        lib.releasePlayback()
    }

    @Test
    fun anFtpPlaceIsBrowsedAndItsClipPlaysWithItsSubtitle() = library("ftp") { browseAndPlay(it, ftp) }

    @Test
    fun anFtpListingNamesALinkAndAFileWithAnArrowByTheirOwnNames() = library("ftp-names") { lib ->
        lib.add(ftp)
        // A symbolic link to Ep 1 and a file whose name holds an arrow, the same arrow ls-style
        // FTP listings use for links; both must be listed by their own names.
        val links = File(media, "Links").apply { mkdirs() }
        Files.createSymbolicLink(File(links, "Ep 1 link.mkv").toPath(), File(media, "Show/Ep 1.mkv").toPath())
        File(links, "Old -> New.srt").writeText("1\n00:00:00,500 --> 00:00:04,000\nOld\n")
        assertEquals(listOf("Ep 1 link.mkv", "Old -> New.srt"), lib.list(ftp.id, "Links").map { it.name }.sorted())
        // The link is served whole, not at the length of its target's name.
        val opened = lib.openForPlayback(NetworkUris.of(ftp.id, "Links/Ep 1 link.mkv"))
        // The served length equals the size of the clip the link points to.
        assertEquals(File(media, "Show/Ep 1.mkv").length(), URL(opened.playbackUrl).openConnection().contentLengthLong)
        lib.releasePlayback()
    }

    @Test
    fun aSeekInTheMiddleOfAnFtpTransferReadsTheNewOffsetAtOnce() {
        // 16 shl 20 is 16 MiB, and the byte at offset i is i mod 251, so the first byte read at
        // any offset can be checked.
        val size = 16 shl 20
        File(media, "Big").mkdirs()
        File(media, "Big/big.bin").writeBytes(ByteArray(size) { (it % 251).toByte() })
        FtpClient(ftp.host, ftp.port, ftp.username, ftp.password).use { client ->
            val reader = client.reader("Big/big.bin", size.toLong())
            val buffer = ByteArray(4096)
            // A read from 0 starts a transfer that is then left partway through.
            assertEquals(4096, reader.read(0, buffer, 4096))
            // pyftpdlib answers the dropped transfer with one 426 and no 226 after it.
            val offset = 12L shl 20
            val started = System.nanoTime()
            assertEquals(4096, reader.read(offset, buffer, 4096))
            // The read at the new offset must finish within 5 s.
            assertTrue(System.nanoTime() - started < 5_000_000_000L, "the seek waited for a reply that never came")
            assertEquals((offset % 251).toByte(), buffer[0])
        }
    }

    @Test
    fun anSmbPlaceWithAUserPlaysAndAWrongPasswordIsSaid() = library("smb") { lib ->
        browseAndPlay(lib, smb)
        // shareProblem turns a refused login on SMB and on FTP into the same user-facing sentence
        // naming the host.
        val wrong = assertFailsWith<Exception> { lib.check(smb.copy(password = "nope")) }
        assertEquals("127.0.0.1 refused the user name or password", wrong.shareProblem(smb))
        val ftpWrong = assertFailsWith<Exception> { lib.check(ftp.copy(password = "nope")) }
        assertEquals("127.0.0.1 refused the user name or password", ftpWrong.shareProblem(ftp))
    }

    @Test
    fun aShareFileIsPlayedAsTheEpisodeItsNameGives() = runBlocking {
        // The copy is made only when the file is missing, since the folder is shared with other
        // tests and copyTo fails on an existing file.
        File(media, "Kaze no Tegami - 06.mkv").takeUnless { it.exists() }?.let { File(MpvPlayerTest.clip).copyTo(it) }
        val job = Job()
        MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no")).use { player ->
            val c = containerAt(File(dir, "episode"), CoroutineScope(Dispatchers.IO + job), player)
            c.shares.add(ftp)
            // The result of openForPlayback goes straight to the playlist.
            c.playlist.playOpenedShare(c.shares.openForPlayback(NetworkUris.of(ftp.id, "Kaze no Tegami - 06.mkv")), inRoom = false)
            val episode = c.playlist.nowPlaying.value?.episode
            job.cancelAndJoin()
            // The anime lists match a file by this episode, as they do a local file's.
            assertEquals(EpisodeInfo("Kaze no Tegami", null, 6, seriesKey = "file/kaze no tegami"), episode)
        }
    }

    @Test
    fun aRemovedPlaceStaysRemovedAfterARestart() {
        library("kept") { lib ->
            lib.add(ftp.copy(id = "a", name = "A"))
            lib.add(ftp.copy(id = "b", name = "B"))
            lib.remove("a")
        }
        assertEquals(listOf("B"), library("kept") { lib -> lib.locations.value.map { it.name } })
        // A place added as the program starts, before the saved ones are read, keeps them.
        library("kept", loaded = false) { lib -> lib.add(ftp.copy(id = "c", name = "C")) }
        assertEquals(listOf("B", "C"), library("kept") { lib -> lib.locations.value.map { it.name } })
    }

    @Test
    fun theFormRefusesABlankHostAndTheStreamAnswersRanges() {
        // A host made only of spaces is refused with this reason.
        val blank = NetworkLocations.draft("x", "ftp", "  ", "", "", "", "", "", "")
        assertEquals("Enter the server's address", assertIs<NetworkDraft.Invalid>(blank).reason)
        // An SMB draft with no port gets 445, the standard SMB port.
        val ok = assertIs<NetworkDraft.Ok>(NetworkLocations.draft("x", "smb", "nas", "", "", "", "media", "", ""))
        assertEquals(445, ok.location.port)
        val bytes = ByteArray(1000) { it.toByte() }
        val stream = LoopbackStream()
        // Reads from a byte array: copies at most the bytes left after offset and returns 0 at or
        // past the end.
        val url = stream.publish("a.bin", bytes.size.toLong(), object : RemoteReader {
            override fun read(offset: Long, buffer: ByteArray, length: Int): Int {
                val n = minOf(length.toLong(), bytes.size - offset).toInt().coerceAtLeast(0)
                System.arraycopy(bytes, offset.toInt(), buffer, 0, n)
                return n
            }
        })
        val part = URL(url).openConnection() as HttpURLConnection
        // An open range from 990 gets 206 and the last 10 bytes, 990 to 999 of 1000.
        part.setRequestProperty("Range", "bytes=990-")
        assertEquals(206, part.responseCode)
        assertEquals("bytes 990-999/1000", part.getHeaderField("Content-Range"))
        assertEquals((990 until 1000).map { it.toByte() }, part.inputStream.readBytes().toList())
        val past = URL(url).openConnection() as HttpURLConnection
        // A range starting at 1000, past the last byte at 999, gets 416.
        past.setRequestProperty("Range", "bytes=1000-")
        assertEquals(416, past.responseCode)
        stream.release()
    }
}
