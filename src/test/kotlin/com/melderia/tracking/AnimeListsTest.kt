package com.melderia.tracking

import com.melderia.AppContainer
import com.melderia.data.desktopSettingsStore
import com.melderia.local.FileLocalLibrary
import com.melderia.media.EpisodeInfo
import com.melderia.media.mal.MalStatus
import com.melderia.player.MpvPlayer
import com.melderia.sync.episodeFromFile
import com.melderia.ui.shared.MalLoginModel
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.CleanupMode
import org.junit.jupiter.api.io.TempDir

/** MyAnimeList and AniList through AppContainer against the stand-in of stubs/animelists.py. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AnimeListsTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    lateinit var dir: File

    private val malPort = ServerSocket(0).use { it.localPort }
    private val aniPort = ServerSocket(0).use { it.localPort }
    private val aniSkipPort = ServerSocket(0).use { it.localPort }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val players = ArrayList<MpvPlayer>()
    private val server: Process by lazy {
        val p = ProcessBuilder("python3", "stubs/animelists.py", "--mal-port", "$malPort", "--anilist-port", "$aniPort",
            "--catalog", "stubs/anime-catalog.json").redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader()
        repeat(2) { check(out.readLine() != null) { "the stand-in did not start" } }
        System.setProperty("melderia.mal.clientId", "mal-stand-in")
        System.setProperty("melderia.mal.authUrl", "http://127.0.0.1:$malPort")
        System.setProperty("melderia.mal.apiUrl", "http://127.0.0.1:$malPort/v2")
        System.setProperty("melderia.anilist.clientId", "4242")
        System.setProperty("melderia.anilist.authUrl", "http://127.0.0.1:$aniPort")
        System.setProperty("melderia.anilist.graphqlUrl", "http://127.0.0.1:$aniPort")
        // A matched episode asks AniSkip for its skip times: here a stand-in that knows none.
        System.setProperty("melderia.aniskip.url", "http://127.0.0.1:$aniSkipPort")
        p
    }
    private val aniSkip: Process by lazy {
        val times = File(dir, "skip-times.json").apply { writeText("{}") }
        ProcessBuilder("python3", "stubs/aniskip.py", "--port", "$aniSkipPort", "--times", times.path).redirectErrorStream(true).start()
            .also { check(it.inputStream.bufferedReader().readLine() != null) { "the AniSkip stand-in did not start" } }
    }

    @AfterAll
    fun stop() {
        scope.cancel()
        players.forEach { it.close() }
        listOf("mal.clientId", "mal.authUrl", "mal.apiUrl", "anilist.clientId", "anilist.authUrl", "anilist.graphqlUrl", "aniskip.url")
            .forEach { System.clearProperty("melderia.$it") }
        if (runCatching { server }.isSuccess) server.destroy()
        if (runCatching { aniSkip }.isSuccess) aniSkip.destroy()
    }

    private fun container(name: String): AppContainer {
        server
        aniSkip
        val player = MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no")).also { players += it }
        return AppContainer(desktopSettingsStore(File(dir, name).apply { mkdirs() }, scope), "test", player)
    }

    private fun control(port: Int, path: String, body: String? = null): JsonObject {
        val c = URL("http://127.0.0.1:$port/_control/$path").openConnection() as HttpURLConnection
        if (body != null) {
            c.requestMethod = "POST"; c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return Json.parseToJsonElement(c.inputStream.bufferedReader().readText().ifBlank { "{}" }).jsonObject
    }

    /** The user's list entry for [key] on one service, as the stand-in keeps it. */
    private fun entry(port: Int, user: String, key: String): JsonObject? =
        control(port, "state")["lists"]?.jsonObject?.get(user)?.jsonObject?.get(key)?.jsonObject

    /** Signs in to MyAnimeList as the program does, with a "browser" that follows the stand-in's redirect. */
    private fun signInToMal(c: AppContainer, user: String) = runBlocking {
        control(malPort, "user", """{"name":"$user"}""")
        val model = MalLoginModel(c, scope)
        var done = false
        model.signInWithBrowser(open = { url -> scope.launch { delay(300); (URL(url).openConnection() as HttpURLConnection).responseCode } },
            onSignedIn = { done = true })
        withTimeout(15_000) { while (!done) delay(50) }
        withTimeout(5_000) { while (c.settings.value.mal?.userName != user) delay(20) }
    }

    /** A 10-second clip named [name]; played here, it is matched, and at 90 % counts as watched. */
    private fun watch(c: AppContainer, name: String, episode: Int) = runBlocking {
        val file = File(dir, name)
        if (!file.exists()) check(ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=10:size=160x120:rate=5",
            "-c:v", "mpeg4", file.path).inheritIO().start().waitFor() == 0)
        c.playlist.playLocal(FileLocalLibrary.uriOf(file.toPath()), inRoom = false)
        withTimeout(15_000) {
            while (!(c.player.isFileLoaded && c.playlist.nowPlaying.value?.fileName == name && when (val s = c.mal.state.value) {
                    is MalState.Matched -> s.info.episode == episode
                    is MalState.Unsure -> s.info.episode == episode
                    else -> false
                })) delay(50)
        }
        c.player.seek(9.5)
    }

    @Test
    fun signedInPlaybackUpdatesTheListWithUndoAndAnUnsureMatchIsPicked(): Unit = runBlocking {
        val c = container("mal")
        signInToMal(c, "ann")
        // Ann watches this one, so the same title from another year doesn't make it unsure.
        watch(c, "Kaze no Tegami - 04.mkv", 4)
        assertIs<MalState.Matched>(c.mal.state.value)
        withTimeout(15_000) { while (entry(malPort, "ann", "letters-2019")?.get("progress")?.jsonPrimitive?.int != 4) delay(100) }
        withTimeout(5_000) { while (c.mal.notice.value?.undo == null) delay(20) }
        c.mal.notice.value!!.undo!!()
        withTimeout(10_000) { while (entry(malPort, "ann", "letters-2019")?.get("progress")?.jsonPrimitive?.int != 3) delay(100) }

        // A later season is found through the sequel of the first.
        val s2 = assertNotNull(c.mal.identify(EpisodeInfo("Hoshizora Courier", 2, 3, seriesKey = "file/courier")))
        assertEquals(50002 to 3, s2.anime.id to s2.episode)

        // Bob has neither, so he picks; the pick is kept and the episode recorded.
        c.mal.signOut()
        signInToMal(c, "bob")
        watch(c, "Kaze no Tegami - 06.mkv", 6)
        val unsure = assertIs<MalState.Unsure>(c.mal.state.value)
        assertEquals(setOf(50004, 50005), unsure.candidates.map { it.id }.toSet())
        withTimeout(10_000) { while (c.mal.notice.value?.pick != true) delay(50) }
        c.mal.choose(unsure.info, unsure.candidates.first { it.id == 50005 }, 6)
        withTimeout(10_000) { while (entry(malPort, "bob", "letters-2008")?.get("progress")?.jsonPrimitive?.int != 6) delay(100) }
        assertEquals(50005, c.settings.value.malMappings[MalService.mappingKey(unsure.info)]?.malId)
        // Signing out deletes what the privacy note says is kept, the matched shows too.
        c.mal.signOut()
        withTimeout(5_000) { while (c.settings.value.malMappings.isNotEmpty() || c.settings.value.mal != null) delay(20) }
    }

    @Test
    fun aYearInTheFileNameDecidesBeforeTheList(): Unit = runBlocking {
        val c = container("year")
        signInToMal(c, "ann")
        // Signed out and in again while nothing plays, the list is no longer said to be signed out.
        c.mal.signOut()
        signInToMal(c, "ann")
        assertIs<MalState.Idle>(c.mal.state.value)
        // Ann's list holds the 2019 show; the name's year asks for the 2008 one.
        assertEquals(50005, c.mal.identify(assertNotNull(episodeFromFile("Kaze no Tegami (2008) - 02.mkv")))?.anime?.id)
    }

    @Test
    fun anUnreachableServiceQueuesTheUpdateAndAnExpiredTokenIsRefreshed(): Unit = runBlocking {
        val c = container("queue")
        signInToMal(c, "ann")
        val anime = c.mal.anime(50006)
        control(malPort, "fail", """{"status":503,"count":1,"match":"my_list_status"}""")
        c.mal.send(anime, com.melderia.media.mal.MalListUpdate(status = MalStatus.WATCHING, watchedEpisodes = 1), null, automatic = false)
        withTimeout(5_000) { while (c.settings.value.malQueue.size != 1) delay(20) }
        // The expired token is refreshed on the 401, and the queue goes through.
        control(malPort, "expire", """{"in":0}""")
        c.mal.flushQueue()
        withTimeout(5_000) { while (c.settings.value.malQueue.isNotEmpty()) delay(20) }
        assertEquals(1, entry(malPort, "ann", "iron-garden")?.get("progress")?.jsonPrimitive?.int)
        // Your list, search and removing an entry.
        assertTrue(c.mal.myList(MalStatus.WATCHING, fresh = true).any { it.first.id == 50006 })
        assertTrue(c.mal.search("Courier").any { it.id == 50001 })
        assertTrue(c.mal.remove(anime))
        assertEquals(null, entry(malPort, "ann", "iron-garden"))
        // A refresh token the service no longer takes ends the session.
        control(malPort, "expire", """{"in":0,"refresh":true}""")
        runCatching { c.mal.myList(MalStatus.WATCHING, fresh = true) }
        withTimeout(5_000) { while (c.settings.value.mal != null) delay(20) }
    }

    @Test
    fun aniListSignsInThroughTheLoopbackPageAndFollowsPlayback(): Unit = runBlocking {
        val c = container("anilist")
        control(aniPort, "user", """{"name":"ann"}""")
        // A sign-in left while waiting frees the loopback port for the next one.
        scope.launch { AniListCallbackServer.awaitFragment() }.also { delay(300); withTimeout(2_000) { it.cancelAndJoin() } }
        // A pasted token that the service doesn't know is refused and nothing is kept.
        assertTrue(runCatching { c.anilist.signInWithFragmentOrToken("#access_token=${"x".repeat(40)}&expires_in=3600") }.isFailure)
        assertEquals(null, c.settings.value.anilist)
        // The browser lands on the loopback page with the token in its fragment, which the page posts back.
        // Signed out before and nothing playing, the state follows the sign-in.
        c.anilist.signOut()
        val waiting = scope.launch { AniListCallbackServer.awaitFragment(15_000)?.let { c.anilist.signInWithFragmentOrToken(it) } }
        val page = URL(c.anilist.client.authorizeUrl()).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        val fragment = page.getHeaderField("Location").substringAfter('#')
        delay(300)
        (URL("http://127.0.0.1:47822/anilist-token").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            outputStream.use { it.write(fragment.toByteArray()) }
            responseCode
        }
        waiting.join()
        assertEquals("ann", c.settings.value.anilist?.userName)
        assertIs<AniListState.Idle>(c.anilist.state.value)
        assertEquals(150005, c.anilist.identify(assertNotNull(episodeFromFile("Kaze no Tegami (2008) - 02.mkv")))?.anime?.id)
        val file = File(dir, "Kaze no Tegami - 05.mkv")
        check(ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=10:size=160x120:rate=5",
            "-c:v", "mpeg4", file.path).inheritIO().start().waitFor() == 0)
        c.playlist.playLocal(FileLocalLibrary.uriOf(file.toPath()), inRoom = false)
        withTimeout(15_000) { while (c.anilist.state.value !is AniListState.Matched) delay(50) }
        c.player.seek(9.5)
        withTimeout(15_000) { while (entry(aniPort, "ann", "letters-2019")?.get("progress")?.jsonPrimitive?.int != 5) delay(100) }
        c.anilist.signOut()
        withTimeout(5_000) { while (c.settings.value.anilist != null) delay(20) }
    }
}
