/*
 * Starts classic mode's window content on the Swing dispatcher with a real settings store and an
 * mpv player with no output. It waits for windows by polling visible AWT frames by title. The
 * second test also starts a local Syncplay server and drives the Room window's menu by clicking
 * its items. Each test ends with exitApp on the Swing thread and waits for the application to
 * return before cancelling the store's scope.
 */
package com.melderia.desktop

import androidx.compose.ui.window.awaitApplication
import com.melderia.AppContainer
import com.melderia.data.SyncplayProfile
import com.melderia.data.desktopSettingsStore
import com.melderia.local.FileLocalLibrary
import com.melderia.player.MpvPlayer
import com.melderia.player.MpvPlayerTest
import com.melderia.sync.SyncplayServers
import com.melderia.syncplay.ConnectionStatus
import com.melderia.ui.mobile.ClassicWindows
import com.melderia.ui.nav.Screen
import java.awt.Frame
import java.io.File
import javax.swing.JFrame
import javax.swing.JMenuItem
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.CleanupMode
import org.junit.jupiter.api.io.TempDir

/** Classic mode's start: the Room window, then the Player window once a file plays (needs a display: .ci/run uses Xvfb). */
class ClassicStartTest {
    /**
     * The temporary directory is left in place after the test.
     */
    @TempDir(cleanup = CleanupMode.NEVER)
    lateinit var dir: File

    /**
     * True when any AWT frame with exactly this title is showing.
     */
    private fun shown(title: String) = Frame.getFrames().any { it.title == title && it.isShowing }

    @Test
    fun classicModeOpensTheRoomWindowAndThePlayerWindowForAFile(): Unit = runBlocking {
        // SupervisorJob keeps one failing store coroutine from cancelling the others; the scope is
        // cancelled at the end.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val store = desktopSettingsStore(dir, scope)
        store.saveClassicMode(true)
        val container = AppContainer(store, "test", MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no")))
        assertTrue(container.settings.value.classicMode)
        // awaitApplication suspends until the application exits, so it runs in its own coroutine
        // while the test goes on.
        val app = launch(Dispatchers.Swing) { awaitApplication { ClassicWindowsContent(container) } }
        try {
            withTimeout(20_000) { while (!shown("MeldeRia · Room")) kotlinx.coroutines.delay(50) }
            // Plays the test clip outside a room; the Player window is expected to appear in
            // response.
            container.playlist.playLocal(FileLocalLibrary.uriOf(File(MpvPlayerTest.clip).toPath()), inRoom = false)
            withTimeout(20_000) { while (!shown("MeldeRia · Player")) kotlinx.coroutines.delay(50) }
        } finally {
            // exitApp runs on the Swing thread, then app.join waits for awaitApplication to
            // return.
            launch(Dispatchers.Swing) { container.exitApp() }.join()
            app.join()
            scope.cancel()
        }
    }

    /** Auto-join at start joins the saved room; the Room window's menu opens Settings, and View's item ends classic mode. */
    @Test
    fun classicModeAutoJoinsAndItsMenuReachesSettingsAndTheRegularView(): Unit = runBlocking {
        val servers = SyncplayServers()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val store = desktopSettingsStore(dir, scope)
        store.saveClassicMode(true)
        // servers.start() gives the port of the local server, and autoConnect makes the container
        // join at start.
        store.saveSyncplay(SyncplayProfile("127.0.0.1", servers.start(), "ann", "classic", "", false), autoConnect = true)
        val container = AppContainer(store, "test", MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no")))
        val app = launch(Dispatchers.Swing) { awaitApplication { ClassicWindowsContent(container) } }
        // Looks through every menu of the Room window's menu bar for the first item with exactly
        // this text and clicks it on the Swing thread; it throws if there is none.
        fun click(item: String) = launch(Dispatchers.Swing) {
            val bar = (Frame.getFrames().first { it.title == "MeldeRia · Room" } as JFrame).jMenuBar
            (0 until bar.menuCount).flatMap { bar.getMenu(it).menuComponents.toList() }.filterIsInstance<JMenuItem>().first { it.text == item }.doClick()
        }
        try {
            withTimeout(20_000) { container.sync.room.first { it.status == ConnectionStatus.CONNECTED && it.room == "classic" } }
            click("Settings").join()
            withTimeout(5_000) { while (ClassicWindows.nav.current != Screen.Settings) kotlinx.coroutines.delay(50) }
            click("Switch to the regular view").join()
            // Leaving classic mode ends this application, so app.join must return within 10 s.
            withTimeout(10_000) { app.join() }
            withTimeout(5_000) { container.settings.first { !it.classicMode } }
        } finally {
            withContext(Dispatchers.Swing) { container.exitApp() }
            app.join()
            scope.cancel()
            // The local server is closed last, after the app has exited.
            servers.close()
        }
    }
}
