/*
 * Opens the desktop room panel in a real Compose window and posts 450 chat lines in quick
 * succession while it is drawn. A window exception handler records the first failure and removes
 * the window. The test then fails if any exception was caught. `open` is Compose state: clearing
 * it removes the window, which ends `awaitApplication` so that `app.join()` can return.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.awaitApplication
import com.melderia.containerAt
import com.melderia.player.MpvPlayer
import java.io.File
import kotlin.test.Test
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import org.junit.jupiter.api.io.TempDir

/** The room panel's chat in a real window (needs a display: .ci/run uses Xvfb). */
class ChatTabTest {
    @TempDir
    lateinit var dir: File

    /** Lines arriving while the chat is drawn never leave the list shorter than its count. */
    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun chatLinesArrivingQuicklyDrawWithoutFailing(): Unit = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val container = containerAt(dir, scope, MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no")))
        var failure: Throwable? = null
        var open by mutableStateOf(true)
        // The Compose application runs on the Swing dispatcher. `awaitApplication` returns only
        // when no window is left.
        val app = launch(Dispatchers.Swing) {
            awaitApplication {
                CompositionLocalProvider(LocalWindowExceptionHandlerFactory provides WindowExceptionHandlerFactory {
                    // Recording the error and clearing `open` closes the window instead of leaving
                    // the exception unhandled.
                    WindowExceptionHandler { failure = it; open = false }
                }) {
                    if (open) Window(onCloseRequest = {}, title = "chat") { DesktopRoomPanel(container) }
                }
            }
        }
        try {
            // Gives the window time to appear and compose the panel before lines arrive.
            delay(2_000)
            DesktopRoomPanel.focusChat()
            // After a failure, no more lines are posted. The 3 ms gap lets lines arrive while
            // earlier ones are still being drawn.
            repeat(450) { if (failure == null) { container.sync.postLocal("line $it"); delay(3) } }
            delay(500)
            assertNull(failure)
        } finally {
            // Clearing `open` in finally closes the window even when the assertion fails. Without
            // this, `app.join()` would never return.
            open = false
            app.join()
            scope.cancel()
        }
    }
}
