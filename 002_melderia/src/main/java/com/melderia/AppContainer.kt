package com.melderia

import com.melderia.data.AppSettings
import com.melderia.data.SettingsStore
import com.melderia.data.SavedRoom
import com.melderia.local.FileLocalLibrary
import com.melderia.local.LocalLibrary
import com.melderia.local.SeekLocals
import com.melderia.playback.PlaybackController
import com.melderia.player.Player
import com.melderia.sync.MpvPlayerAdapter
import com.melderia.media.PlaybackReporter
import com.melderia.data.DesktopPaths
import com.melderia.device.DeviceKeys
import com.melderia.device.FileDeviceKeyStore
import com.melderia.relay.PlaylistPreloader
import com.melderia.relay.RelayManager
import com.melderia.network.NetworkLibrary
import com.melderia.network.networkBackend
import com.melderia.sync.MediaLocator
import com.melderia.sync.PlaylistAutosave
import com.melderia.sync.PlaylistController
import com.melderia.sync.SyncController
import com.melderia.media.mal.MalClient
import com.melderia.tracking.MalService
import com.melderia.media.anilist.AniListClient
import com.melderia.tracking.AniListService
import com.melderia.tracking.MalTracker
import com.melderia.media.aniskip.AniSkipClient
import com.melderia.sync.RoomSkip
import com.melderia.tracking.SkipService
import com.melderia.tracking.detect.EpisodeSiblings
import com.melderia.tracking.detect.FfmpegAudioDecoder
import com.melderia.tracking.detect.FingerprintCache
import com.melderia.tracking.detect.SkipDetector
import com.melderia.syncplay.SyncplayEvent
import com.melderia.ui.UiRequests
import com.melderia.update.WhatsNew
import com.melderia.update.Updates
import com.melderia.desktop.startUpdates
import com.melderia.desktop.DesktopVoiceEngine
import com.melderia.voice.VoiceController
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import com.melderia.media.CompositeMediaSource
import com.melderia.media.MediaSource
import com.melderia.media.jellyfin.JellyfinClient
import com.melderia.media.jellyfin.JellyfinSession
import com.melderia.media.jellyfin.JellyfinSource
import com.melderia.media.plex.PlexSession
import com.melderia.media.plex.PlexSource
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The one place that creates the program's classes, holds them and starts their collectors.
 * The desktop start builds it once and hands it to every screen.
 */
class AppContainer(
    val settingsStore: SettingsStore,
    val appVersion: String,
    val player: Player,
    val deviceKind: DeviceKind = DeviceKind.DESKTOP,
) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + BackgroundExceptionHandler())

    /** The settings as stored; read once before the first screen so it starts in the saved theme. */
    val settings: StateFlow<AppSettings> =
        settingsStore.settings.stateIn(scope, SharingStarted.Eagerly, runBlocking { settingsStore.current() })

    val securityPrompts = SecurityPrompts()

    /** This device's key for each server that approves devices is kept in the config folder's `devices`. */
    val sync = SyncController(scope, { MpvPlayerAdapter(player) }, ::confirmSyncplayPlainText, ::confirmUntrustedCertificate,
        DeviceKeys(FileDeviceKeyStore(File(DesktopPaths.configDir(), "devices"))) { settings.value.deviceName })

    val local: LocalLibrary = FileLocalLibrary(settingsStore, settings, scope)
    /** The saved FTP and SMB places. */
    val shares = NetworkLibrary(settingsStore, scope, DesktopPaths.cacheDir(), networkBackend(DesktopPaths.cacheDir()))
    val jellyfinClient = JellyfinClient(deviceName = settings.value.deviceName.ifBlank { "MeldeRia" })
    private val jellyfinSources = ConcurrentHashMap<JellyfinSession, JellyfinSource>()
    private val plexSources = ConcurrentHashMap<PlexSession, PlexSource>()

    val jellyfinServers: StateFlow<List<JellyfinSession>> =
        settings.map { it.jellyfinServers }.stateIn(scope, SharingStarted.Eagerly, settings.value.jellyfinServers)
    val plexServers: StateFlow<List<PlexSession>> =
        settings.map { it.plexServers }.stateIn(scope, SharingStarted.Eagerly, settings.value.plexServers)

    /** The signed-in media servers, as the settings keep them. */
    val servers: StateFlow<List<MediaSource>> =
        settings.map { s -> s.jellyfinServers.map(::jellyfinSource) + s.plexServers.map(::plexSource) }
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Changes when the signed-in servers do, so lists of their items load again. */
    val serverChecks: StateFlow<List<MediaSource>> get() = servers

    /** The signed-in media servers as one source; null while there are none. */
    val mediaSource = MutableStateFlow<MediaSource?>(null)
    val locator = MediaLocator(mediaSource)
    val playlist = PlaylistController(player, local, settingsStore, scope, sync, mediaSource, locator)
    val reporter = PlaybackReporter(player, playlist.nowPlaying, { mediaSource.value }, scope)
    val autosave = PlaylistAutosave(settingsStore, sync, scope)
    /** The file relay of rooms whose server has the extension; its cache is the cache folder's `relay`. */
    val relay: RelayManager? = RelayManager(scope, sync, player, playlist, settings, File(DesktopPaths.cacheDir(), "relay"))
    /** Pre-downloads the room playlist's next entries as Settings → Media allows; a whole one plays from the cache. */
    val preloader = PlaylistPreloader(scope, sync, player, playlist.nowPlaying, playlist.status, locator, relay, settings, DesktopPaths.cacheDir())
        .also { playlist.completePath = PlaylistPathCompleter(it)::invoke }
    val ui = UiRequests()
    /** New versions on the download page: checked at start, every 6 hours and from Settings > About. */
    val updates = Updates(scope, settingsStore, appVersion)
    /** MyAnimeList: the client id and addresses come from settings; with no client id it stays off. */
    val mal = MalService(
        scope, settingsStore, settings,
        MalClient(
            System.getProperty("melderia.mal.clientId").orEmpty(),
            authUrl = System.getProperty("melderia.mal.authUrl") ?: "https://myanimelist.net",
            apiUrl = System.getProperty("melderia.mal.apiUrl") ?: "https://api.myanimelist.net/v2",
        ),
    )
    /** AniList, as MyAnimeList: off without a client id. */
    val anilist = AniListService(
        scope, settingsStore, settings,
        AniListClient(
            System.getProperty("melderia.anilist.clientId").orEmpty(),
            authUrl = System.getProperty("melderia.anilist.authUrl") ?: "https://anilist.co",
            graphqlUrl = System.getProperty("melderia.anilist.graphqlUrl") ?: "https://graphql.anilist.co",
        ),
    )
    /**
     * Openings and endings: from the chapters, the servers' markers, AniSkip (its address from
     * settings) and the episodes' sound (ffmpeg, cached in the cache folder).
     */
    val skips = SkipService(
        scope, player, playlist.nowPlaying, mal,
        AniSkipClient(System.getProperty("melderia.aniskip.url") ?: "https://api.aniskip.com"),
        servers, sync.room,
        combine(sync.room, settings) { room, s -> RoomSkip.of(room, sync.roomKey(room.room), s.savedRooms) }
            .stateIn(scope, SharingStarted.Eagerly, RoomSkip()),
        settings,
        notify = { player.showText(it, 2000) },
        detector = SkipDetector(FfmpegAudioDecoder(), FingerprintCache(File(DesktopPaths.cacheDir(), "skips")), EpisodeSiblings(local, servers), settings),
        anilist = anilist,
    )

    /** Room voice chat, joined when the room's server offers it; mutes the mic while playing if set. */
    val voice = VoiceController(sync, settingsStore, scope, DesktopVoiceEngine(), deviceKind = { deviceKind })
        .also { it.bindPlayback(player.state) }

    /** Online subtitles (setting onlineSubtitlesSearch): a service is asked only when settings give its API key. */
    val onlineSubtitles = com.melderia.tracking.OnlineSubtitlesService(
        com.melderia.media.subtitles.SubtitleSearchClient(
            System.getProperty("melderia.opensubtitles.apiKey").orEmpty(),
            System.getProperty("melderia.subdl.apiKey").orEmpty(),
            userAgent = "MeldeRia v$appVersion",
            openSubtitlesUrl = System.getProperty("melderia.opensubtitles.url") ?: "https://api.opensubtitles.com",
            subdlUrl = System.getProperty("melderia.subdl.url") ?: "https://api.subdl.com",
            subdlDownloadUrl = System.getProperty("melderia.subdl.downloadUrl") ?: "https://dl.subdl.com",
        ),
        settingsStore, settings, local, relay, playlist, DesktopPaths.cacheDir(),
    )

    val playback = PlaybackController(
        player,
        inRoom = { sync.isActive() },
        // The room's playlist: the neighbouring entry plays for everyone.
        skip = { forward ->
            val room = sync.room.value
            room.playlistIndex?.plus(if (forward) 1 else -1)?.takeIf { it in room.playlist.indices }?.let { sync.client?.setPlaylistIndex(it) }
        },
        adjustSubtitleScale = { delta -> saveSubtitleScale(player.subtitleScale() + delta) },
        setSubtitleScale = ::saveSubtitleScale,
        playlistText = { sync.room.value.let { r -> r.playlist.withIndex().joinToString("\n") { (i, f) -> (if (i == r.playlistIndex) "● " else "○ ") + f } } },
        trackText = {
            player.tracks.value.joinToString("\n") {
                (if (it.selected) "● " else "○ ") + it.type.name.lowercase() + " " + (it.title ?: it.lang ?: "#${it.id}")
            }
        },
        screenshot = ::takeScreenshot,
        subtitleOverride = { settings.value.playback.subtitleOverride },
    )

    init {
        scope.launch { WhatsNew.onLaunch(settingsStore, appVersion) }
        startUpdates(this)
        scope.launch { settings.collect(SettingsCollector(this@AppContainer)) }
        MalTracker(scope, player, playlist.nowPlaying, mal, anilist)
        // Seek previews of a relayed file read its whole cached copy, never the room's download.
        relay?.let { r -> SeekLocals.completeRelay = { url -> r.completeFile(url) ?: url.takeUnless(r::isRelayUrl).orEmpty() } }
        // Each Jellyfin sign-in is checked once (a revoked one is forgotten, an https address that
        // answers in plain HTTP is asked about), then its file list is read ahead.
        scope.launch {
            val checked = HashSet<JellyfinSession>()
            JellyfinSourcesFlow(servers).collect { list ->
                list.filter { checked.add(it.session) }.forEach { if (JellyfinProbeRefresh(it, this@AppContainer)()) refreshJellyfinSource(it) }
            }
        }
        scope.launch { PlexSourcesFlow(servers).collect { list -> list.forEach { runCatching { it.refreshIndex() } } } }
        scope.launch { servers.collect(BrowsableSourceCollector { mediaSource.value = it.takeIf { s -> (s as CompositeMediaSource).sources.isNotEmpty() } }) }
        scope.launch {
            combine(player.tracks, SubtitleOverrideFlow(settings), SubtitleTrackListener()::invoke)
                .collect(SubtitlePlacementCollector(this@AppContainer))
        }
        // A made managed room's operator password is kept with the room, so rejoining makes
        // this client its operator again. The room takes the place of the recent room it was
        // made from (both show the same name), so it is listed once.
        scope.launch {
            sync.events.collect { e ->
                val config = sync.client?.config
                if (e is SyncplayEvent.ManagedRoomCreated && config != null) {
                    val made = SavedRoom(config.host, config.port, config.useTls, config.username, e.room, config.password.orEmpty(), lastUsedMillis = System.currentTimeMillis())
                    saveRoomPassword(made.key, e.password)
                    val from = made.copy(room = config.room).key
                    if (settings.value.savedRooms.none { it.key == from && it.saved }) settingsStore.forgetSavedRoom(from)
                    settingsStore.saveRoom(made)
                }
            }
        }
    }

    /** One source per Jellyfin sign-in, kept while the sign-in is. */
    fun jellyfinSource(session: JellyfinSession): JellyfinSource =
        jellyfinSources.getOrPut(session) { JellyfinSource(session, jellyfinClient, JellyfinPlainHttpConfirmer(this)::invoke) }

    /** One source per Plex server of a signed-in account. */
    fun plexSource(session: PlexSession): PlexSource = plexSources.getOrPut(session) { PlexSource(session) }

    fun serverFor(key: String): MediaSource? = servers.value.firstOrNull { it.key == key }

    /** Keeps [session] among the signed-in servers, in place of an older sign-in of the same user. */
    suspend fun addJellyfin(session: JellyfinSession) {
        keepJellyfin(session)
        settingsStore.saveLastJellyfinUrl(session.serverUrl)
    }

    /** Keeps [source]'s session in place of the saved one of the same server and user. */
    fun put(source: MediaSource) {
        val session = (source as? JellyfinSource)?.session ?: return
        scope.launch { keepJellyfin(session) }
    }

    private suspend fun keepJellyfin(session: JellyfinSession) {
        val others = settings.value.jellyfinServers.filterNot { it.serverId == session.serverId && it.userId == session.userId }
        settingsStore.saveJellyfinServers(others + session)
    }

    /** Another saved sign-in of the same server and user at a new address, if there is one. */
    fun movedJellyfin(session: JellyfinSession): JellyfinSession? = settings.value.jellyfinServers.firstOrNull {
        it.serverId == session.serverId && it.userId == session.userId && it.serverUrl != session.serverUrl
    }

    /** Forgets the server [key] stands for. */
    fun removeServer(key: String) {
        when (val source = serverFor(key)) {
            is JellyfinSource -> {
                scope.launch { settingsStore.saveJellyfinServers(settings.value.jellyfinServers - source.session) }
                jellyfinSources.remove(source.session)
            }
            is PlexSource -> {
                scope.launch { settingsStore.savePlexServers(settings.value.plexServers - source.session) }
                plexSources.remove(source.session)
            }
            else -> Unit
        }
    }

    /** Hides [name]'s chat in the room. */
    fun blockUser(name: String) = sync.block(name)

    /** Set by the window host: closes the program's windows. */
    var onExit: () -> Unit = {}

    companion object {
        /** The signed-in servers as one source to browse. */
        fun browsable(sources: List<MediaSource>): MediaSource = CompositeMediaSource(sources)
    }

    fun exitApp() {
        updates.onExit()
        sync.disconnect()
        onExit()
        (player as? AutoCloseable)?.close()
    }

    private fun saveSubtitleScale(scale: Double) {
        player.setSubtitleScale(scale)
        scope.launch { settingsStore.saveSubtitleScale(player.subtitleScale()) }
    }

    /** Saves a screenshot into the chosen folder (default: Pictures/MeldeRia) in the chosen format. */
    private fun takeScreenshot(subtitles: Boolean) {
        val s = settings.value
        val dir = s.screenshotDirectory.ifBlank { null }?.let(::File)
            ?: File(System.getProperty("user.home"), "Pictures/MeldeRia")
        dir.mkdirs()
        val name = "MeldeRia-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"))
        val file = File(dir, "$name.${s.screenshotFormat}")
        if (player.screenshot(file.path, subtitles)) player.showText("Screenshot: ${file.name}", 2000)
    }

    /** Writes the debug report (see [writeDebugReport]); its path, or null when it couldn't be written. */
    suspend fun saveDebugReport(): String? = writeDebugReport(this)

    fun openUrl(url: String) {
        runCatching { Desktop.getDesktop().browse(URI(url)) }
            .recoverCatching { ProcessBuilder("xdg-open", url).start() }
            .onFailure { Logger.w("AppContainer", "Couldn't open $url", it) }
    }

    /** Asks before a Jellyfin sign-in over plain HTTP, unless the session already allows it. */
    suspend fun confirmJellyfinPlainHttp(serverUrl: String, allowPlainHttp: Boolean): Boolean {
        if (allowPlainHttp) return true
        val answer = securityPrompts.ask("jellyfin:$serverUrl", SecurityQuestions.jellyfinPlainHttp(serverUrl))
        return answer != SecurityAnswer.CANCEL
    }

    /** Asks before trusting a Syncplay server whose certificate can't be verified. */
    suspend fun confirmUntrustedCertificate(host: String): Boolean =
        securityPrompts.ask("certificate:$host", SecurityQuestions.untrustedCertificate(host)) != SecurityAnswer.CANCEL

    /**
     * Asks before joining a Syncplay server without encryption, unless the setting allows it;
     * "Never ask" turns the setting on.
     */
    suspend fun confirmSyncplayPlainText(host: String, port: Int): Boolean {
        if (settings.value.syncplayPlainText) return true
        val answer = securityPrompts.ask("syncplay:$host:$port", SecurityQuestions.syncplayPlainText(host))
        if (answer == SecurityAnswer.NEVER_ASK) settingsStore.saveSyncplayPlainText(true)
        return answer != SecurityAnswer.CANCEL
    }
}
