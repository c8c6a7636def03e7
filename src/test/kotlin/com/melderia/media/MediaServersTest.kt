/*
 * Runs the Jellyfin and Plex clients, their media sources and AppContainer against a Python server
 * process started from stubs/mediaserver.py on a free local port. That server serves three
 * ffmpeg-made clips and one .srt. A single instance serves every test, so the lazy server starts
 * on first use and stays up until stop, which cancels the shared scope, closes every player made
 * by container and ends the process. container gives each test its own settings folder and player;
 * when it is handed a session, it adds the session and waits until mediaSource is set. Most tests
 * then check playback through the player's state or through the server's /Reports list.
 */
package com.melderia.media

import com.melderia.AppContainer
import com.melderia.data.desktopSettingsStore
import com.melderia.media.jellyfin.JellyfinClient
import com.melderia.media.jellyfin.JellyfinSession
import com.melderia.media.jellyfin.JellyfinSource
import com.melderia.SecurityAnswer
import kotlinx.coroutines.flow.first
import com.melderia.media.plex.PlexClient
import com.melderia.local.FfmpegSeekFrames
import com.melderia.player.TrackType
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.melderia.ui.browse.openItem
import com.melderia.ui.nav.Navigator
import com.melderia.ui.shared.JellyfinLoginModel
import com.melderia.ui.shared.mediaServersSummary
import com.melderia.player.MpvPlayer
import com.melderia.sync.RoomLocation
import com.melderia.sync.PlaylistController
import com.melderia.ui.shared.recentByServer
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.CleanupMode
import org.junit.jupiter.api.io.TempDir

/** The Jellyfin and Plex clients and sources, and AppContainer, against the stand-in of stubs/mediaserver.py. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MediaServersTest {
    /**
     * NEVER keeps the media folder in place while the server process still reads from it; with
     * PER_CLASS there is one folder for every test.
     */
    @TempDir(cleanup = CleanupMode.NEVER)
    lateinit var dir: File

    /**
     * Free ports come from binding port 0 and closing the socket, and the server is told to use
     * them for HTTP and for discovery.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val udp = DatagramSocket(0).use { it.localPort }
    private val url = "http://127.0.0.1:$port"
    private val client = JellyfinClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Every player that container makes is kept here so that stop can close it.
     */
    private val players = ArrayList<MpvPlayer>()
    /**
     * Lazy, so the media and the server are made once, by the first test that touches it.
     */
    private val server: Process by lazy {
        val media = File(dir, "media").apply { mkdirs() }
        for (name in listOf("Film (2019)", "Show S01E01", "Show S01E02")) {
            // Thirty seconds of test pattern at 160x120 and 5 fps, encoded as MPEG-4 into .mkv:
            // one film named with its year and two episodes named S01E01 and S01E02.
            val made = ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=30:size=160x120:rate=5",
                "-c:v", "mpeg4", File(media, "$name.mkv").path).inheritIO().start().waitFor()
            check(made == 0) { "ffmpeg could not make $name" }
        }
        // A subtitle beside the first episode; later tests find it as that episode's one external
        // subtitle.
        File(media, "Show S01E01.srt").writeText("1\n00:00:01,000 --> 00:00:05,000\nServer subtitle\n")
        val p = ProcessBuilder("python3", "stubs/mediaserver.py", "--port", "$port", "--discovery-port", "$udp",
            "--user", "ann", "--password", "pw", media.path).redirectErrorStream(true).start()
        // Blocks on the server's first output line; anything other than a line starting with
        // listening, including the end of the stream, fails the start.
        check(p.inputStream.bufferedReader().readLine()?.startsWith("listening") == true) { "the stand-in did not start" }
        p
    }

    @AfterAll
    fun stop() {
        scope.cancel()
        players.forEach { it.close() }
        // runCatching keeps a server whose lazy start failed from failing this cleanup.
        if (runCatching { server }.isSuccess) server.destroy()
    }

    /**
     * Touching server first makes sure the process is up before signing in.
     */
    private fun signIn() = runBlocking { server; client.signIn(url, "ann", "pw") }

    private fun container(name: String, session: JellyfinSession? = null): AppContainer {
        val player = MpvPlayer(mapOf("vo" to "null", "ao" to "null", "hwdec" to "no")).also { players += it }
        val c = AppContainer(desktopSettingsStore(File(dir, name).apply { mkdirs() }, scope), "test", player)
        // The container sets mediaSource after the session is added, so this polls every 20 ms for
        // up to 10 s.
        if (session != null) runBlocking {
            c.addJellyfin(session)
            withTimeout(10_000) { while (c.mediaSource.value == null) delay(20) }
        }
        return c
    }

    @Test
    fun signInByPasswordAndQuickConnectAndAWrongPasswordSaysSo(): Unit = runBlocking {
        server
        val session = client.signIn(url, "ann", "pw")
        assertEquals("ann", session.userName)
        assertEquals(true, client.validate(session))
        // A wrong password raises MediaSourceException with a message meant for the user.
        val wrong = assertFailsWith<MediaSourceException> { client.signIn(url, "ann", "nope") }
        assertEquals("Wrong user name or password", wrong.message)
        val start = client.quickConnectStart(url)
        assertTrue(start.code.length == 6)
        var quick: JellyfinSession? = null
        // Polls up to five times and stops once a session comes back; the test expects one within
        // those tries.
        repeat(5) { if (quick == null) quick = client.quickConnectPoll(start) }
        assertEquals("ann", quick?.userName)
        client.logout(quick!!)
        // After logout, validate answers false for the same session.
        assertEquals(false, client.validate(quick))
        // UDP discovery over loopback on the chosen port finds exactly this server's address.
        val found = client.discover(listOf(InetAddress.getLoopbackAddress()), udp)
        assertEquals(listOf(url), found.map { it.address })
    }

    @Test
    fun theSignInFormKeepsTheServerAndAWrongPasswordShowsTheError(): Unit = runBlocking {
        server
        val c = container("form")
        val model = JellyfinLoginModel(c, scope)
        // The address is entered without a scheme, and the sign-in still reaches the server.
        model.url = "127.0.0.1:$port"
        model.user = "ann"
        model.password = "nope"
        model.signIn()
        // signIn runs in the background, so error is polled.
        withTimeout(10_000) { while (model.error == null) delay(20) }
        assertEquals("Wrong user name or password", model.error)
        // The second attempt keeps the address and user from the failed one; only the password
        // changes.
        model.password = "pw"
        model.signIn()
        withTimeout(10_000) { while (c.servers.value.isEmpty()) delay(20) }
        // With no Plex servers, the summary is just the name the server reported.
        assertEquals("Stand-in media server", c.jellyfinServers.value.single().serverName)
        assertEquals("Stand-in media server", mediaServersSummary(c.jellyfinServers.value, emptyList()))
    }

    @Test
    fun anHttpsAddressThatAnswersInHttpIsAskedAboutAndASignedOutOneIsForgotten(): Unit = runBlocking {
        val session = signIn()
        val c = container("probe")
        // An https address for a server that answers only in plain http.
        c.addJellyfin(session.copy(serverUrl = "https://127.0.0.1:$port"))
        // Instead of connecting, the container raises a security prompt; the test waits for it and
        // confirms it.
        val asked = withTimeout(10_000) { c.securityPrompts.current.first { it != null } }!!
        c.securityPrompts.answer(asked, SecurityAnswer.CONFIRM)
        val source = c.servers.value.single() as JellyfinSource
        // After the confirmation, the source's address turns into the plain http one.
        withTimeout(10_000) { while (source.serverUrl != url) delay(20) }
        assertEquals(listOf("Media"), source.libraries().map { it.name })
        // Once the session is logged out, adding it to a fresh container drops it from the saved
        // Jellyfin servers, which the loop below waits for.
        client.logout(session)
        val other = container("signed-out")
        other.addJellyfin(session)
        withTimeout(10_000) { while (other.settings.value.jellyfinServers.isNotEmpty()) delay(20) }
    }

    @Test
    fun plexByPinPlaysTheFilmAndReportsIt(): Unit = runBlocking {
        server
        // plexTv points the Plex sign-in calls at the local server, which also answers the PIN and
        // server-list calls.
        val plex = PlexClient(plexTv = url)
        val pin = plex.createPin()
        var token: String? = null
        // Polls the PIN up to five times until a token is issued.
        repeat(5) { if (token == null) token = plex.pinToken(pin) }
        val session = plex.servers(assertNotNull(token)).single()
        assertEquals(url to "ann", session.serverUrl to session.userName)
        val c = container("plex")
        // Saving the Plex session in settings is enough for the container to build a media source,
        // which is then awaited.
        c.settingsStore.savePlexServers(listOf(session))
        withTimeout(10_000) { while (c.mediaSource.value == null) delay(20) }
        val source = c.mediaSource.value!!
        val film = source.search("film", 10).single()
        assertEquals(MediaItemType.MOVIE to 2019, film.type to film.year)
        // openItem does what opening the item in the UI does; here it starts the film, awaited
        // until it passes 1 s.
        openItem(c, Navigator(), film)
        withTimeout(15_000) { while (!(c.player.isFileLoaded && c.player.currentPosition() > 1.0)) delay(50) }
        assertEquals("Film (2019).mkv", c.playlist.nowPlaying.value?.fileName)
        // From the single library to the series, then its single season, then that season's
        // episodes.
        val show = source.children(source.libraries().single()).single { it.type == MediaItemType.SERIES }
        val episodes = source.children(source.children(show).single())
        val ep1 = assertNotNull(source.playable(episodes.first()))
        // The .srt beside the first episode reaches the client as its one external subtitle.
        assertEquals("Show S01E01.srt", source.server(ep1.sourceKey)!!.externalSubtitles(ep1.itemId).single().title)
        // A room entry naming the second episode's file is located on this server.
        assertIs<RoomLocation.Server>(c.playlist.locate("Show S01E02.mkv"))
        // Removing the server clears mediaSource.
        c.removeServer(source.server(ep1.sourceKey)!!.key)
        withTimeout(10_000) { while (c.mediaSource.value != null) delay(20) }
    }

    @Test
    fun theLibraryOpensToASeasonWhoseEpisodePlaysWithSubtitleAndPreviewFrames(): Unit = runBlocking {
        val c = container("browse", signIn())
        val source = c.mediaSource.value!!
        val library = source.libraries().single()
        val top = source.children(library)
        // The library's top level lists the film and then the show.
        assertEquals(listOf("Film" to MediaItemType.MOVIE, "Show" to MediaItemType.SERIES), top.map { it.name to it.type })
        assertEquals(2019, top.first().year)
        val season = source.children(top.last()).single()
        val episodes = source.children(season)
        // displayTitle joins the season number, the episode number and the episode name.
        assertEquals(listOf("S1:E1 · Episode 1", "S1:E2 · Episode 2"), episodes.map { it.displayTitle })
        val playable = assertNotNull(source.playable(episodes.first()))
        assertEquals("Show S01E01.mkv", playable.fileName)
        // What a click on the episode does: it plays here with the server's subtitle offered.
        openItem(c, Navigator(), episodes.first())
        withTimeout(15_000) {
            while (!(c.player.isFileLoaded && c.player.currentPosition() > 1.0 &&
                    c.player.tracks.value.any { it.type == TrackType.SUBTITLE && it.external })) delay(50)
        }
        assertEquals("Show S01E01.mkv", c.playlist.nowPlaying.value?.fileName)
        // The seek bar's preview at 12 s is a tile of the server's trickplay sheet.
        val preview = assertNotNull(FfmpegSeekFrames().frame(c.player.state.value.url!!, 12.0, 160))
        assertEquals(320 to 180, preview.width to preview.height)
        val own = source.server(playable.sourceKey)!!
        val subtitle = own.externalSubtitles(playable.itemId).single()
        // The subtitle URL serves the .srt text written when the server was set up.
        assertTrue("Server subtitle" in URL(subtitle.url).readText())
        val frames = assertIs<StoredSeekFrames.Jellyfin>(own.storedSeekFrames(playable.itemId))
        assertEquals(3, frames.set.count)
        // The sheets are served as JPEG.
        assertEquals("image/jpeg", URL(frames.sheetUrl(0)).openConnection().contentType)
        assertEquals(listOf("Show"), source.search("show", 10).map { it.name })
    }

    @Test
    fun playingAnEpisodeIsReportedAndItIsContinuedThenTheNextOneFollows(): Unit = runBlocking {
        val session = signIn()
        val c = container("report", session)
        val source = c.mediaSource.value!!
        // From the library to the show, then its season, then the episodes.
        val episodes = source.children(source.children(source.children(source.libraries().single()).last()).single())
        openItem(c, Navigator(), episodes.first())
        // Playing past 1.5 s and then pausing for 1.5 s comes before opening the other episode,
        // which stops this one.
        withTimeout(15_000) { while (!(c.player.isFileLoaded && c.player.currentPosition() > 1.5)) delay(50) }
        c.player.isPaused = true
        delay(1_500)
        openItem(c, Navigator(), episodes.last())
        // Polls the server's reports every 200 ms until a Stopped report for the first episode
        // appears.
        val reports = withTimeout(15_000) {
            var kinds: List<String>
            do {
                delay(200)
                kinds = client.get(url, "/Reports", session.accessToken).jsonArray
                    .filter { it.jsonObject["ItemId"]?.jsonPrimitive?.content == episodes.first().id }
                    .map { it.jsonObject["Kind"]!!.jsonPrimitive.content }
            } while ("Stopped" !in kinds)
            kinds
        }
        // distinct collapses repeated Progress reports, leaving Playing first and Stopped last.
        assertEquals(listOf("Playing", "Progress", "Stopped"), reports.distinct())
        // Home's shelf for the server continues the episode.
        assertEquals("Episode 1", c.servers.value.recentByServer().single().items.first().name)
        val ep1 = assertNotNull(source.playable(episodes.first()))
        // seasonEpisodes lists the anchor's season in order.
        val season = source.server(ep1.sourceKey)!!.seasonEpisodes(ep1.itemId)
        assertEquals(listOf("Show S01E01.mkv", "Show S01E02.mkv"), season.map { it.fileName })
        // The next episode is the one after the anchor that the room's playlist doesn't hold yet.
        val rest = PlaylistController.selectRestOfSeason(season, ep1, includeAnchor = false).map { it.fileName }
        assertEquals(listOf("Show S01E02.mkv"), rest)
        // With the anchor's item id changed and includeAnchor true, both episodes come back.
        assertEquals(listOf("Show S01E01.mkv", "Show S01E02.mkv"),
            PlaylistController.selectRestOfSeason(season, ep1.copy(itemId = "elsewhere"), includeAnchor = true).map { it.fileName })
        // When the room's playlist already holds the only remaining episode, there is no next one.
        assertEquals(null, PlaylistController.pickNextEpisode(rest, listOf("Show S01E02.mkv")))
    }

    @Test
    fun aFilmPlayedToItsEndIsReportedOnce(): Unit = runBlocking {
        val session = signIn()
        val c = container("ended", session)
        val film = c.mediaSource.value!!.search("film", 10).single()
        // The server's reports for the film, as kinds in the order the server lists them.
        suspend fun kinds() = client.get(url, "/Reports", session.accessToken).jsonArray.map { it.jsonObject }
            .filter { it["ItemId"]?.jsonPrimitive?.content == film.id }.map { it["Kind"]!!.jsonPrimitive.content }
        openItem(c, Navigator(), film)
        withTimeout(15_000) { while (!(c.player.isFileLoaded && c.player.currentPosition() > 1.0)) delay(50) }
        // Seeking to 28 s of the 30 s clip lets it reach its end in about 2 s.
        c.player.seek(28.0)
        withTimeout(15_000) { while ("Played" !in kinds()) delay(200) }
        // The ended file stays loaded; nothing more is reported for it.
        val once = kinds()
        // The 3 s wait is longer than the 2 s left to play after the seek.
        delay(3_000)
        assertEquals(once, kinds())
    }

    @Test
    fun aRoomEntryThatOnlyAServerHoldsIsFoundThere(): Unit = runBlocking {
        val c = container("room", signIn())
        // The file is on no local disk, so it is found only on the signed-in server, with the
        // episode's title.
        val found = assertIs<RoomLocation.Server>(c.playlist.locate("Show S01E02.mkv"))
        assertEquals("Episode 2", found.playable.title)
        // A name that no source holds is Missing.
        assertIs<RoomLocation.Missing>(c.playlist.locate("Other.mkv"))
        // Forgetting the server signs it out of the program.
        c.removeServer(c.servers.value.single().key)
        withTimeout(10_000) { while (c.mediaSource.value != null) delay(20) }
    }
}
