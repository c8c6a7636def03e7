/*
 * Checks that the desktop settings store writes its file to the config directory with owner-only
 * permissions, reads everything back after reopening, and normalizes values as it saves them.
 */
package com.melderia.data

import com.melderia.sync.TrustedDomains
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class SettingsStoreTest {
    @TempDir
    lateinit var home: File

    /**
     * Each store gets a fresh Job; cancelAndJoin waits for its coroutines, so the next store
     * opened on the same directory reads a complete file.
     */
    private fun <T> withStore(dir: File, block: suspend (SettingsStore) -> T): T = runBlocking {
        val job = Job()
        try {
            block(desktopSettingsStore(dir, CoroutineScope(Dispatchers.IO + job)))
        } finally {
            job.cancelAndJoin() // releases the file, as quitting the app does
        }
    }

    @Test
    fun settingsSavedInTheConfigDirReadBackAfterReopening() {
        // user.home points at the temp dir only while configDir is computed, and is restored in
        // the finally, so the settings land under the temp dir.
        val oldHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        val dir = try { DesktopPaths.configDir() } finally { System.setProperty("user.home", oldHome) }
        val room = SavedRoom("Sync.Example", 8999, true, "ann", "Lobby", password = "pw", lastUsedMillis = 5)
        withStore(dir) { store ->
            store.saveTheme("light")
            store.saveDeviceName("Living room")
            store.saveRoom(room)
            store.setRoomSaved(room.key, true, "Friday")
            store.saveRoomPassword(room.key, "secret")
            store.saveVoiceInputGain(1.5f)
        }
        assertTrue(File(dir, "settings.preferences_pb").isFile && dir.startsWith(home))
        // The settings file must be readable and writable by its owner alone.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(File(dir, "settings.preferences_pb").toPath())))
        withStore(dir) { store ->
            val s = store.settings.first()
            assertEquals("light", s.theme)
            assertEquals("Living room", s.deviceName)
            assertEquals(listOf(room.copy(saved = true, label = "Friday")), s.savedRooms)
            // The room key lowercases the host: "Sync.Example", 8999, "Lobby" gives
            // "sync.example:8999/Lobby".
            assertEquals(mapOf("sync.example:8999/Lobby" to "secret"), store.roomPasswords())
            assertEquals(1.5f, s.voiceInputGain)
        }
    }

    @Test
    fun saversKeepTheirRules() {
        withStore(home) { store ->
            assertEquals(TrustedDomains.DEFAULT, store.current().trustedDomains)
            // Entries are trimmed, and blanks and duplicates dropped, leaving a.org and b.net.
            store.saveTrustedDomains(listOf(" a.org ", "", "a.org", "b.net"), onlySwitchToTrusted = false)
            // The expected limits below: 80 chars become 60, gain 3.5 becomes 2 and -1 becomes 0,
            // bitrate 200000 becomes 128000.
            store.saveDeviceName("x".repeat(80))
            store.saveVoiceInputGain(3.5f)
            store.saveVoiceOutputGain(-1f)
            store.saveVoiceBitrate(200_000)
            // AI mode with suppression on is expected back as STANDARD with suppression on and AI
            // off.
            store.saveVoiceNoiseMode(VoiceNoiseMode.AI)
            store.saveVoiceNoiseSuppression(true)
            store.saveSeekPosition("a.mkv", 12.5)
            // A zero position is not kept, so only a.mkv remains.
            store.saveSeekPosition("b.mkv", 0.0)
            // A recent visit of a saved room keeps it saved and keeps its label.
            val room = SavedRoom("h", 1, false, "u", "r", label = "Mine", saved = true)
            store.saveRoom(room)
            // The second save keeps label and saved from the stored entry and takes lastUsedMillis
            // 9 from the new one.
            store.saveRoom(room.copy(label = "", saved = false, lastUsedMillis = 9))
            val s = store.current()
            assertEquals(listOf("a.org", "b.net"), s.trustedDomains)
            assertEquals(60, s.deviceName.length)
            assertEquals(2f, s.voiceInputGain)
            assertEquals(0f, s.voiceOutputGain)
            assertEquals(128_000, s.voiceBitrate)
            assertEquals(Triple(VoiceNoiseMode.STANDARD, true, false), Triple(s.voiceNoiseMode, s.voiceNoiseSuppression, s.voiceAiNoiseSuppression))
            assertEquals(mapOf("a.mkv" to 12.5), store.allSeekPositions())
            assertEquals(listOf(room.copy(lastUsedMillis = 9)), s.savedRooms)
        }
    }
}
