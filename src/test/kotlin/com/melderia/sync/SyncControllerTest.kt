/*
 * Connects SyncController instances to local syncplay-server processes over loopback. It checks
 * that pause, seek, chat, readiness and the playlist pass between two members and that a client
 * reconnects after a server restart. It also checks how a refusal of plain text and a self-signed
 * certificate are handled. All tests share one scope and the server started with the class, and
 * tests that stop or secure a server start their own.
 */
package com.melderia.sync

import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.FakePlayer
import com.melderia.syncplay.SyncSettings
import com.melderia.syncplay.SyncplayConfig
import com.melderia.syncplay.UnpauseMode
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/** Against Debian's syncplay-server on loopback. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SyncControllerTest {
    private val servers = SyncplayServers()
    private val port = servers.start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Seconds from the monotonic nanosecond clock, shared by both fake players so their positions
     * can be compared.
     */
    private val clock = { System.nanoTime() / 1e9 }

    @AfterAll
    fun stop() {
        scope.cancel()
        servers.close()
    }

    /**
     * The third argument answers whether plain text is allowed, here always yes;
     * UnpauseMode.Always keeps readiness from holding back an unpause.
     */
    private fun join(name: String, room: String, player: FakePlayer? = null) =
        SyncController(scope, { player }, { _, _ -> true }).apply {
            syncSettings = SyncSettings(unpauseMode = UnpauseMode.Always)
            connect(SyncplayConfig("127.0.0.1", port, name, room))
        }

    @Test
    fun joinedRoomFollowsAPauseAndSeek() {
        val a = FakePlayer(clock)
        val b = FakePlayer(clock)
        val ann = join("ann", "film", a)
        val bob = join("bob", "film", b)
        await { ann.room.value.users.map { it.name }.toSet() == setOf("ann", "bob") }
        await { bob.room.value.status == ConnectionStatus.CONNECTED }
        // A user's seek to 100 s followed by an unpause, which the other player must follow to
        // within a second.
        a.seekAsUser(100.0)
        a.setPaused(false)
        await { !b.isPaused && abs(b.position - a.position) < 1.0 }
        a.setPaused(true)
        await { b.isPaused }
        ann.disconnect()
        bob.disconnect()
    }

    @Test
    fun chatReachesTheOthersFeed() {
        val ann = join("cat", "chat")
        val bob = join("dan", "chat")
        await { bob.room.value.users.size == 2 }
        ann.sendChat("hello 1:30")
        await { bob.messages.value.any { it.from == "cat" && it.text == "hello 1:30" } }
        ann.disconnect()
        bob.disconnect()
    }

    @Test
    fun readinessAndPlaylistAreShared() {
        val ann = join("eve", "list")
        val bob = join("fay", "list")
        await { ann.room.value.users.size == 2 }
        bob.setReady(true)
        await { ann.room.value.users.first { it.name == "fay" }.isReady == true }
        // playInRoom of a file not in the list appends it, so the other side sees three entries.
        ann.client!!.setPlaylist(listOf("a.mkv", "b.mkv"))
        ann.client!!.playInRoom("c.mkv")
        await { bob.room.value.currentPlaylistFile == "c.mkv" }
        assertEquals(listOf("a.mkv", "b.mkv", "c.mkv"), bob.room.value.playlist)
        ann.disconnect()
        bob.disconnect()
    }

    @Test
    fun refusingPlainTextStopsWithoutRetrying() {
        // This one says no when asked about plain text; the server has no TLS, so the controller
        // must give up.
        val sync = SyncController(scope, { null }, { _, _ -> false })
        sync.connect(SyncplayConfig("127.0.0.1", port, "gil", "tls", useTls = true))
        await { sync.client == null }
        assertEquals(ConnectionStatus.DISCONNECTED, sync.room.value.status)
        assertTrue(sync.room.value.error!!.contains("no encrypted"))
        assertNull(sync.client)
    }

    @Test
    fun reconnectsAfterTheServerRestarts() {
        // A server of its own, so stopping it leaves the class's server running for the other
        // tests.
        val own = servers.start()
        val sync = SyncController(scope, { null }, { _, _ -> true })
        sync.connect(SyncplayConfig("127.0.0.1", own, "ida", "again", useTls = false))
        await { sync.roomView.value.users.size == 1 }
        servers.stopLast()
        await { sync.roomView.value.status == ConnectionStatus.RECONNECTING }
        // The room is empty until the server is back; the view keeps who was there.
        assertEquals(emptyList(), sync.room.value.users)
        assertEquals(listOf("ida"), sync.roomView.value.users.map { it.name })
        // It restarts on the same port, so the controller's retries find it.
        servers.start(port = own)
        // The user list follows the server's hello, so it is awaited, not read at once.
        await { sync.room.value.status == ConnectionStatus.CONNECTED && sync.room.value.users.map { it.name } == listOf("ida") }
        sync.disconnect()
    }

    @Test
    fun selfSignedCertificateNeedsTheUsersYes(@TempDir dir: File) {
        // openssl writes a one-day self-signed certificate for localhost into the temporary
        // folder.
        val made = ProcessBuilder(
            "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=localhost",
            "-keyout", "$dir/privkey.pem", "-out", "$dir/cert.pem",
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
        assertEquals(0, made)
        // The --tls folder also gets a chain file, which here is the same certificate.
        File(dir, "cert.pem").copyTo(File(dir, "chain.pem"))
        val tlsPort = servers.start("--tls", dir.path)
        val config = SyncplayConfig("localhost", tlsPort, "hal", "tls", useTls = true)
        val asked = ArrayList<String>()
        // The fourth argument is asked about the certificate, given the host name; this one
        // records the question and refuses.
        val no = SyncController(scope, { null }, { _, _ -> true }, { asked += it; false })
        no.connect(config)
        await { no.client == null }
        assertEquals(listOf("localhost"), asked)
        assertTrue(no.room.value.error!!.contains("certificate"))
        // This would throw if asked about plain text, so the secured connection must succeed
        // without that question.
        val yes = SyncController(scope, { null }, { _, _ -> error("plain text") }, { true })
        yes.connect(config)
        await { yes.room.value.status == ConnectionStatus.CONNECTED }
        assertTrue(yes.room.value.tls)
        yes.disconnect()
    }
}
