package com.melderia.update

import com.melderia.AppContainer
import com.melderia.Logger
import com.melderia.data.desktopSettingsStore
import com.melderia.desktop.WindowsUpdater
import com.melderia.player.MpvPlayer
import com.melderia.ui.shared.updateStateLine
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.CleanupMode
import org.junit.jupiter.api.io.TempDir

/**
 * Updates through AppContainer against the stand-in download page of stubs/updates, served by
 * `python3 -m http.server` on a free loopback port and signed with a key made here.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UpdatesTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    lateinit var dir: File

    private val port = ServerSocket(0).use { it.localPort }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val players = ArrayList<MpvPlayer>()
    private val key = newKey()
    private val pages: File by lazy { File(dir, "pages").apply { mkdirs() } }
    private val server: Process by lazy {
        val p = ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1", "--directory", pages.path, "$port")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        runBlocking { withTimeout(10_000) { while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) kotlinx.coroutines.delay(50) } }
        p
    }

    @AfterAll
    fun stop() {
        scope.cancel()
        players.forEach { it.close() }
        if (runCatching { server }.isSuccess) server.destroy()
        System.clearProperty("melderia.downloadPage")
        System.clearProperty("melderia.updatePublicKey")
    }

    private fun newKey(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** Publishes [version] on page [name], signed by [signer]; gives the page's folder. */
    private fun publish(name: String, version: String, signer: KeyPair = key): File {
        val pem = File(dir, "$name.pem")
        pem.writeText("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(signer.private.encoded) + "\n-----END PRIVATE KEY-----\n")
        val page = File(pages, name)
        check(ProcessBuilder("sh", "stubs/updates/publish.sh", version, pem.path, page.path).inheritIO().start().waitFor() == 0)
        return page
    }

    /** A container at version 3.4.5 that reads page [name] and trusts the test key. */
    private fun container(name: String): AppContainer {
        server
        System.setProperty("melderia.downloadPage", "http://127.0.0.1:$port/$name")
        System.setProperty("melderia.updatePublicKey", Base64.getEncoder().encodeToString(key.public.encoded))
        val player = MpvPlayer(mapOf("vo" to "null", "ao" to "null")).also { players += it }
        return AppContainer(desktopSettingsStore(File(dir, "settings-$name").apply { mkdirs() }, scope), "3.4.5", player)
    }

    private suspend fun offered(c: AppContainer): UpdateState = withTimeout(10_000) { c.updates.state.first { it != null } }!!

    @Test
    fun aNewerSignedVersionIsOfferedAtStartAndByCheckNow(): Unit = runBlocking {
        publish("newer", "3.5.0")
        val c = container("newer")
        val state = assertIs<UpdateState.Available>(offered(c))
        assertEquals("3.5.0", state.update.version)
        assertEquals("http://127.0.0.1:$port/newer/MeldeRia-3.5.0.deb", state.update.downloadUrl)
        // This system doesn't install its own updates, so the banner sends to the download page.
        assertEquals("Get it from the MeldeRia download page.", updateStateLine(c.updates, state))
        assertEquals("3.5.0", assertIs<UpdateCheck.Found>(c.updates.checkNow()).update.version)
    }

    @Test
    fun downloadChecksThePackagesChecksum(): Unit = runBlocking {
        publish("download", "3.5.1")
        val good = container("download")
        offered(good)
        good.updates.installer = WindowsUpdater(File(dir, "MeldeRia.exe"), emptyList())
        good.updates.download(thenRestart = false)
        assertIs<UpdateState.Ready>(withTimeout(10_000) { good.updates.state.first { it is UpdateState.Ready || it is UpdateState.Failed } })
        val fetched = File(System.getProperty("java.io.tmpdir"), "MeldeRia-3.5.1.msi")
        assertEquals("Stand-in MeldeRia package from stubs/updates, version 3.5.1\n", fetched.readText())
        fetched.delete()

        File(publish("tampered", "3.5.2"), "MeldeRia-3.5.2.deb").appendText("changed on the way")
        val bad = container("tampered")
        offered(bad)
        bad.updates.installer = WindowsUpdater(File(dir, "MeldeRia.exe"), emptyList())
        bad.updates.download(thenRestart = false)
        val failed = assertIs<UpdateState.Failed>(withTimeout(10_000) { bad.updates.state.first { it is UpdateState.Ready || it is UpdateState.Failed } })
        assertEquals("Couldn't verify the download: its checksum isn't the one the download page gives", failed.message)
    }

    @Test
    fun aManifestWithABadSignatureIsRefusedAndSaidSo(): Unit = runBlocking {
        publish("forged", "9.0.0", signer = newKey())
        val c = container("forged")
        val failed = assertIs<UpdateCheck.Failed>(c.updates.checkNow())
        assertEquals("Couldn't check for updates: the download page's version list has no valid signature, so it was refused", failed.message)
        assertNull(c.updates.state.value)
    }

    @Test
    fun theDebugReportIsWrittenWithTokensRedacted(): Unit = runBlocking {
        val home = System.getProperty("user.home")
        val c = container("report")
        Logger.i("Test", "GET http://127.0.0.1/items?api_key=k3y-one token=t0ken-two Authorization: Bearer b3arer-three")
        System.setProperty("user.home", dir.path)
        val path = try { assertNotNull(c.saveDebugReport()) } finally { System.setProperty("user.home", home) }
        val report = File(path)
        assertEquals(File(dir, "Download/MeldeRia"), report.parentFile)
        val text = report.readText()
        assertTrue("GET http://127.0.0.1/items token=(redacted)" in text, text)
        for (secret in listOf("k3y-one", "t0ken-two", "b3arer-three")) assertFalse(secret in text)
    }
}
