/*
 * Each confirm call is started in async and suspends until the prompt is answered; answerNext
 * answers it from the same runBlocking once securityPrompts shows it. The container runs on a
 * store in the temporary directory and an mpv player with no video or audio output.
 */
package com.melderia

import com.melderia.data.desktopSettingsStore
import com.melderia.player.MpvPlayer
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** The container's plain-text prompt: cancel refuses, "Never ask" turns the setting on and stops asking. */
class AppContainerTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun plainTextPromptRefusesOnCancelAndNeverAskSavesTheSetting(): Unit = runBlocking {
        // The store's own Job, so its coroutines can be cancelled and joined in the finally.
        val job = Job()
        val store = desktopSettingsStore(dir, CoroutineScope(Dispatchers.IO + job))
        val player = MpvPlayer(mapOf("vo" to "null", "ao" to "null"))
        val container = AppContainer(store, "test", player)
        try {
            suspend fun answerNext(answer: SecurityAnswer) {
                // Waits up to 5 s for a pending prompt; the !! holds because first only returns a
                // non-null value.
                val pending = withTimeout(5_000) { container.securityPrompts.current.first { it != null } }!!
                container.securityPrompts.answer(pending, answer)
            }
            val refused = async { container.confirmSyncplayPlainText("a.example", 8999) }
            answerNext(SecurityAnswer.CANCEL)
            assertFalse(refused.await())

            val other = async { container.confirmSyncplayPlainText("b.example", 8999) }
            answerNext(SecurityAnswer.NEVER_ASK)
            assertTrue(other.await())
            assertTrue(withTimeout(5_000) { container.settings.first { it.syncplayPlainText } }.syncplayPlainText)
            // With the setting on, a third host is confirmed without any prompt, and current stays
            // null.
            assertTrue(container.confirmSyncplayPlainText("c.example", 1))
            assertNull(container.securityPrompts.current.value)
            assertEquals(true, store.current().syncplayPlainText)
        } finally {
            // Stops the container's scope, then the player, then waits for the store's coroutines.
            container.scope.coroutineContext[Job]?.cancel()
            player.close()
            job.cancelAndJoin()
        }
    }
}
