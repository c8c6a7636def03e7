package com.melderia.desktop

import androidx.compose.ui.window.awaitApplication
import com.melderia.AppContainer
import com.melderia.data.desktopSettingsStore
import com.melderia.local.FileLocalLibrary
import com.melderia.player.MpvPlayer
import com.melderia.player.MpvPlayerTest
import java.awt.Frame
import java.io.File
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.CleanupMode
import org.junit.jupiter.api.io.TempDir

/** Classic mode's start: the Room window, then the Player window once a file plays (needs a display: .ci/run uses Xvfb). */
class ClassicStartTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    lateinit var dir: File

    private fun shown(title: String) = Frame.getFrames().any { it.title == title && it.isShowing }

    @Test
    fun classicModeOpensTheRoomWindowAndThePlayerWindowForAFile(): Unit = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val store = desktopSettingsStore(dir, scope)
        store.saveClassicMode(true)
        val container = AppContainer(store, "test", MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no")))
        assertTrue(container.settings.value.classicMode)
        val app = launch(Dispatchers.Swing) { awaitApplication { ClassicWindowsContent(container) } }
        try {
            withTimeout(20_000) { while (!shown("MeldeRia · Room")) kotlinx.coroutines.delay(50) }
            container.playlist.playLocal(FileLocalLibrary.uriOf(File(MpvPlayerTest.clip).toPath()), inRoom = false)
            withTimeout(20_000) { while (!shown("MeldeRia · Player")) kotlinx.coroutines.delay(50) }
        } finally {
            launch(Dispatchers.Swing) { container.exitApp() }.join()
            app.join()
            scope.cancel()
        }
    }
}
