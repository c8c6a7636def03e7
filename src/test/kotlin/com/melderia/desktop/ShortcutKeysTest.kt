/*
 * Drives ShortcutKeys end to end in two ways. The first test builds a settings store, a real
 * MpvPlayer with null outputs and an AppContainer, then sends keys through
 * MainWindowShortcutTarget and checks the player's state, the screenshot folder and the back
 * handler. The second opens a Compose window whose onPreviewKeyEvent is ShortcutKeys.onKeyEvent,
 * focuses a TextField and sends it real AWT key events, then checks that the text arrives and no
 * PlaybackAction is performed. DesktopPlayerInput.input and DesktopBack are global, so the first
 * test sets them inside try and clears them in finally.
 */
package com.melderia.desktop

import androidx.compose.material3.TextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.awaitApplication
import com.melderia.playback.PlaybackAction
import com.melderia.AppContainer
import com.melderia.data.desktopSettingsStore
import com.melderia.player.MpvPlayer
import com.melderia.player.MpvPlayerTest
import com.melderia.player.PlaybackState
import com.melderia.ui.mobile.DesktopBack
import com.melderia.ui.mobile.DesktopPlayerInput
import com.melderia.ui.mobile.PlayerInput
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.io.File
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** The main window's keys, through MainWindowShortcutTarget and the container, on the real libmpv player. */
class ShortcutKeysTest {
    /**
     * JUnit gives each test a fresh temporary folder, which holds both the settings store and the
     * screenshot folder.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun keysPlaySeekGoBackAndSaveAScreenshotInTheChosenFormat(): Unit = runBlocking {
        // The store runs on its own job, so finally can cancel it and wait for its background work
        // to end before the folder goes away.
        val job = Job()
        val store = desktopSettingsStore(dir, CoroutineScope(Dispatchers.IO + job))
        val shots = File(dir, "shots")
        store.saveScreenshotDirectory(shots.path)
        store.saveScreenshotFormat("jpg")
        // Null video and audio outputs and no hardware decoding let libmpv play with no display or
        // sound device.
        val player = MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no"))
        val container = AppContainer(store, "test", player)
        // Suspends until the player's state flow emits a state matching the predicate, or fails
        // after 15 seconds; first(what) returns at once if the current state already matches.
        suspend fun await(what: (PlaybackState) -> Boolean) = withTimeout(15_000) { player.state.first(what) }
        // These count calls to showControls and to the back entry's handler, checked after Space
        // and after Escape.
        var shown = 0
        var backs = 0
        val back = DesktopBack.Entry(true) { backs++ }
        val keys = ShortcutKeys(MainWindowShortcutTarget(Fullscreen(), mutableStateOf(false), container))
        try {
            // No player screen: playback keys are not taken.
            assertFalse(keys.onKeyDown(Key.K, false, false, false))
            // Registering a PlayerInput makes the keys act as if a player screen were shown;
            // showControls counts how often a key reveals the controls.
            DesktopPlayerInput.input = mutableStateOf(object : PlayerInput {
                override fun showControls() { shown++ }
                override fun toggleControls() {}
            })
            DesktopBack.add(back)
            // The clip is loaded paused, so the seek below lands on a position that stays put
            // until Space is pressed.
            player.load(MpvPlayerTest.clip, paused = true)
            await { it.fileLoaded && it.duration > 0 }
            // With the first flag set, Right moves the paused clip from 0 to about 1.0 s, which
            // the next await checks within 0.1 s.
            assertTrue(keys.onKeyDown(Key.DirectionRight, true, false, false))
            await { abs(it.position - 1.0) < 0.1 }
            assertTrue(keys.onKeyDown(Key.Spacebar, false, false, false))
            await { it.playing }
            // Held Space repeats; pause does not repeat, so playback goes on.
            assertTrue(keys.onKeyDown(Key.Spacebar, false, false, false))
            // After the seek and two Space presses, showControls has run exactly once.
            assertEquals(1, shown)
            // single() fails on none or several files, and orEmpty turns a folder that was never
            // made into an empty list; the .jpg ending shows the saved format was used.
            assertTrue(keys.onKeyDown(Key.S, false, false, false))
            assertTrue(shots.listFiles().orEmpty().single().name.endsWith(".jpg"))
            // Escape goes to the registered back entry, and afterwards the player is still
            // unpaused.
            assertTrue(keys.onKeyDown(Key.Escape, false, false, false))
            assertEquals(1, backs)
            assertFalse(player.state.value.paused)
        } finally {
            // These registrations are undone even when an assertion fails, and the player is
            // closed before the store's job is cancelled and joined.
            DesktopBack.remove(back)
            DesktopPlayerInput.input = null
            player.close()
            job.cancelAndJoin()
        }
    }

    @Test
    fun aKeyTypedIntoAFocusedTextFieldReachesTheFieldOnly(): Unit = runBlocking {
        // Records every PlaybackAction the target is asked to perform; the test ends by expecting
        // it to be empty.
        val performed = ArrayList<PlaybackAction>()
        // A target with no player or window behind it: back never handles a key, and perform only
        // records the action.
        val keys = ShortcutKeys(object : ShortcutTarget {
            override val isFullscreen = false
            override fun setFullscreen(on: Boolean) {}
            override fun back() = false
            override val player = object : PlayerInput { override fun showControls() {}; override fun toggleControls() {} }
            override fun perform(action: PlaybackAction) = performed.add(action)
        })
        val text = mutableStateOf("")
        // The Compose application runs in its own coroutine on the Swing dispatcher, so
        // runBlocking's thread stays free to poll and then to cancel it.
        val app = launch(Dispatchers.Swing) {
            awaitApplication {
                // onPreviewKeyEvent hands each key event to ShortcutKeys before the focused field
                // sees it, and returning true there would consume it.
                Window(::exitApplication, title = "keys", onPreviewKeyEvent = keys::onKeyEvent) {
                    val focus = FocusRequester()
                    TextField(text.value, { text.value = it }, Modifier.focusRequester(focus))
                    // Focus is requested once, after the first composition has attached the
                    // FocusRequester to the field.
                    LaunchedEffect(Unit) { focus.requestFocus() }
                }
            }
        }
        try {
            withTimeout(20_000) {
                // Polls every 50 ms, for up to 20 s, until the AWT focus owner offers input method
                // requests; the test takes that as the sign that the text field has keyboard
                // focus.
                while (KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner?.inputMethodRequests == null) delay(50)
            }
            // The events are dispatched on the Swing thread and joined before the text is checked.
            launch(Dispatchers.Swing) {
                val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
                // A press of G, then the typed event for the character with an undefined key code,
                // which is the pair AWT sends for a typed letter.
                for ((id, code) in listOf(KeyEvent.KEY_PRESSED to KeyEvent.VK_G, KeyEvent.KEY_TYPED to KeyEvent.VK_UNDEFINED))
                    owner.dispatchEvent(KeyEvent(owner, id, System.currentTimeMillis(), 0, code, 'g'))
            }.join()
            withTimeout(5_000) { while (text.value != "g") delay(50) }
            // Nothing was performed, so G was not taken as a shortcut while the field had focus.
            assertEquals(emptyList(), performed)
        } finally {
            // Cancelling the application coroutine tears the window down even when an assertion
            // above failed.
            app.cancel()
        }
    }
}
