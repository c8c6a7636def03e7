package com.melderia.sync

import com.melderia.data.SettingsStore
import com.melderia.local.FileLocalLibrary
import com.melderia.local.LocalLibrary
import com.melderia.media.EpisodeInfo
import com.melderia.media.ExternalSubtitle
import com.melderia.media.FileNames
import com.melderia.player.Player
import com.melderia.player.PlayerEvent
import com.melderia.syncplay.Filenames
import com.melderia.syncplay.SyncplayEvent
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.collectLatest
import com.melderia.local.LocalMatcher
import com.melderia.local.SeekOffers
import com.melderia.media.MediaItem
import com.melderia.network.OpenedNetworkFile
import com.melderia.media.server
import com.melderia.media.MediaSource
import com.melderia.media.PlayableMedia
import com.melderia.media.preferredSidecar
import com.melderia.syncplay.RelayFile
import com.melderia.relay.RelayManager

// Builds episode info from a file name; the key is "file/" plus the normalized title.
fun episodeFromFile(fileName: String, directory: String? = null): EpisodeInfo? =
    FileNames.parseEpisode(fileName, directory)?.let { p ->
        EpisodeInfo(p.title, p.season, p.episode, p.year, "file/" + FileNames.normalize(p.title))
    }

/** A file asked of the player and not loaded yet. */
data class Pending(val media: NowPlaying)

/** A file this device can play under its name in the room's playlist. */
data class KnownPlayable(val playable: PlayableMedia)

/** Where the room's current entry stands on this device. */
sealed class PlaylistStatus {
    object Idle : PlaylistStatus()
    data class Resolving(val fileName: String) : PlaylistStatus()
    data class Loading(val fileName: String) : PlaylistStatus()
    data class Playing(val fileName: String) : PlaylistStatus()
    /** No copy of [fileName] was found on this device. */
    data class NotFound(val fileName: String) : PlaylistStatus()
}

/** Where an entry of the room's playlist can be played from. */
sealed class RoomLocation {
    data class Local(val playable: PlayableMedia) : RoomLocation()
    /** A link in the playlist, played as it is. */
    data class Url(val url: String) : RoomLocation()
    /** A media server's copy. */
    data class Server(val playable: PlayableMedia) : RoomLocation()
    /** Another viewer's copy through the room server (the file relay). */
    data class Relay(val file: RelayFile) : RoomLocation()
    data class Missing(val reason: String) : RoomLocation()
}

/**
 * What plays here: loads files in the [player], keeps [nowPlaying], attaches subtitles, asks the
 * window for the player screen ([playerRequests]) and remembers where each file was left
 * ([seekPositions], kept in the settings) so it resumes there.
 */
class PlaylistController(
    val player: Player,
    val local: LocalLibrary,
    private val store: SettingsStore,
    private val scope: CoroutineScope,
    val sync: SyncController,
    /** The signed-in media servers, whose subtitles are added to their files. */
    val mediaSource: StateFlow<MediaSource?> = MutableStateFlow(null),
    private val locator: MediaLocator = MediaLocator(mediaSource),
) {
    /** Links in the room's playlist from these domains play without asking ([onlySwitchToTrustedDomains]). */
    @Volatile var trustedDomains: List<String> = TrustedDomains.DEFAULT
    @Volatile var onlySwitchToTrustedDomains = true
    /** Set while episodes are being added, so a second press waits for the first. */
    @Volatile var addingAll = false

    /** The subtitle languages to pick first, as mpv's `slang` ("eng,en"). */
    var subtitleLanguages: String = ""
        set(value) {
            if (value != field) player.command(arrayOf("set", "slang", value))
            field = value
        }

    internal val _nowPlaying = MutableStateFlow<NowPlaying?>(null)
    val nowPlaying: StateFlow<NowPlaying?> = _nowPlaying.asStateFlow()

    @Volatile internal var pending: Pending? = null

    /** Seconds where each file name was last left. */
    val seekPositions = ConcurrentHashMap<String, Double>()

    /** Subtitles added to the loaded file. */
    val queuedSubs: MutableList<ExternalSubtitle> = mutableListOf()

    /** Files this device played or added to the room, by name. */
    val knownPlayables: MutableMap<String, KnownPlayable> = ConcurrentHashMap()
    internal val _status = MutableStateFlow<PlaylistStatus>(PlaylistStatus.Idle)
    val status: StateFlow<PlaylistStatus> = _status.asStateFlow()
    val shared = SharedPlaylist(sync)
    /** The room's next entry, located ahead by [prepareNext]. */
    @Volatile private var prepared: Pair<String, Deferred<RoomLocation>>? = null
    private val sidecars = ConcurrentHashMap<String, List<ExternalSubtitle>>()
    private val _playerRequests = MutableStateFlow(0)

    /** Counts up on each [showPlayer]; the window opens the player for counts above [handledPlayerRequests]. */
    val playerRequests: StateFlow<Int> = _playerRequests.asStateFlow()
    var handledPlayerRequests = 0

    /** Marks this client ready in the room when a file loads. */
    @Volatile var autoReady = false

    /** The room's file relay, set by [RelayManager] when the program has one. */
    @Volatile var relay: RelayManager? = null
    /** The path of a server file pre-downloaded whole (name and size), if there is one. */
    @Volatile var completePath: (String, Long) -> String? = PreloadedFilePathIgnore

    private val positionsLoaded = scope.launch { SeekPositionLoader(store, this@PlaylistController)() }
    private val saves = Channel<Pair<String, Double>>(Channel.UNLIMITED)
    private var lastSave = 0L
    private var loading: Job? = null

    init {
        scope.launch { for ((name, pos) in saves) runCatching { saveSeekPositionTo(store, name, pos) } }
        scope.launch { player.state.collect(WasPausedCollector(Ref.BooleanRef(), this@PlaylistController)) }
        scope.launch { player.events.collect(PlayerEventCollector(this@PlaylistController)) }
        scope.launch { sync.events.collect(SyncEventCollector(this@PlaylistController)) }
        scope.launch {
            combine(RoomStateTripleFlow(sync.room), PlaylistStatusResolvingFlow(status), RelayFilesFlow(sync.room), RoomBusyCombiner()::invoke)
                .collectLatest(BusyGatedPrepare(this@PlaylistController)::invoke)
        }
        scope.launch { sync.room.collect(PlaylistRoomCollector(this@PlaylistController)) }
        locator.relayFile = ::findRelay
    }

    fun showPlayer() {
        _playerRequests.update { it + 1 }
    }

    /**
     * Plays the file at [uri] here, from where it was left, and opens the player. [inRoom] also
     * plays it for everyone, from its start: its name goes into the room's playlist and becomes the current entry.
     */
    fun playLocal(uri: String, inRoom: Boolean) {
        val media = localMedia(uri)
        val client = sync.client
        if (inRoom && client != null) {
            remember(localPlayable(uri))
            client.playInRoom(media.fileName)
        }
        start(media, resetPosition = inRoom && client != null)
    }

    /** Plays [media] here in place of what was loading (from the start with [resetPosition]), and opens the player. */
    private fun start(media: NowPlaying, resetPosition: Boolean) {
        loading?.cancel()
        begin(media)
        loading = scope.launch { load(media, resetPosition) }
        showPlayer()
    }

    private fun begin(media: NowPlaying) {
        pending = Pending(media)
        _nowPlaying.value = media
        synchronized(queuedSubs) { queuedSubs.clear() }
    }

    /** Plays [media] from where it was left (from the start with [resetPosition]); the sidecar subtitles found beside it are added once it loads. */
    private suspend fun load(media: NowPlaying, resetPosition: Boolean) {
        positionsLoaded.join()
        val start = if (resetPosition) 0.0 else seekPositions[media.fileName] ?: 0.0
        sync.client?.fileLoading()
        player.load(media.url, media.title, paused = false, start = start)
        coroutineScope { awaitFileLoaded(this@PlaylistController, media) }
        pending = null
        val found = coroutineScope { discoverSubsBlock(this@PlaylistController, media)() } + sidecars.remove(media.url).orEmpty()
        val subs = found.distinctBy { it.url }
        // The one in the subtitle languages (else the first) is shown; sub-add's "auto" leaves it off.
        val shown = preferredSidecar(subs, subtitleLanguages)
        subs.forEach { addSubtitle(it, if (it == shown) "select" else "auto") }
    }

    /** Keeps [p] as this device's copy of its file name. */
    fun remember(p: PlayableMedia): KnownPlayable = KnownPlayable(p).also { knownPlayables[p.fileName] = it }

    fun localPlayable(uri: String): PlayableMedia = localMedia(uri).let {
        PlayableMedia(itemId = uri, url = uri, fileName = it.fileName, sizeBytes = it.sizeBytes, durationSeconds = 0.0, title = it.title, episode = it.episode)
    }

    /** Tells the room feed how many of [requested] files went into the playlist. */
    fun reportAdded(requested: Int, added: Int) {
        if (!sync.syncSettings.sharedPlaylists) return
        if (added > 0) sync.postLocal("Added ${plural(added, "file")} to the playlist")
        if (added < requested) sync.postLocal("${plural(requested - added, "file")} already in the playlist")
    }

    /** Plays the room's entry [fileName] here, from a location prepared ahead when there is one. */
    suspend fun loadFromRoom(fileName: String, autoplay: Boolean, resetPosition: Boolean = false) {
        _status.value = PlaylistStatus.Resolving(fileName)
        val ahead = prepared?.takeIf { Filenames.same(it.first, fileName) }?.second
        prepared = null
        if (ahead != null) loadPrepared(ahead, fileName, resetPosition, quiet = !autoplay)
        else loadFresh(fresh = true, fileName, resetPosition, quiet = !autoplay)
    }

    /** Finds where [fileName] can be played on this device. */
    suspend fun locate(fileName: String): RoomLocation {
        if (Filenames.isUrl(fileName)) {
            val host = runCatching { java.net.URI(fileName).host }.getOrNull().orEmpty().lowercase()
            val trusted = trustedDomains.any { host == it.lowercase() || host.endsWith("." + it.lowercase()) }
            return if (trusted || !onlySwitchToTrustedDomains) RoomLocation.Url(fileName)
            else RoomLocation.Missing("$host isn't a trusted domain (Settings → Syncing)")
        }
        knownPlayables.entries.firstOrNull { Filenames.same(it.key, fileName) }?.value?.playable?.let {
            return if (it.sourceKey.isEmpty()) RoomLocation.Local(it) else RoomLocation.Server(it)
        }
        IndexFinder(LocalMatcher.Index(local.files.value))(fileName)?.let { return RoomLocation.Local(localPlayable(it.file.uri)) }
        // A signed-in media server's copy, else another viewer's through the room server.
        return locator.locateForRoom(fileName)
    }

    /** Another viewer's copy of [fileName] that the room server relays. */
    fun findRelay(fileName: String): RelayFile? = relay?.find(fileName)

    /** Whether [media] plays through the relay. */
    fun isRelayCopy(media: NowPlaying): Boolean = relay?.isRelayUrl(media.url) == true

    /** Whether the room relays a larger copy of [fileName] than the one of [sizeBytes] here. */
    fun isOutdatedByRelay(fileName: String, sizeBytes: Long): Boolean =
        sizeBytes > 0 && findRelay(fileName)?.let { it.size > sizeBytes } == true

    /** Plays [location] as the room's entry [fileName]; a missing one is reported unless [quiet]. */
    suspend fun play(location: RoomLocation, fileName: String, resetPosition: Boolean, quiet: Boolean) {
        val uri = when (location) {
            is RoomLocation.Local -> location.playable.url
            is RoomLocation.Server -> completePath(location.playable.fileName, location.playable.sizeBytes) ?: location.playable.url
            is RoomLocation.Url -> location.url
            is RoomLocation.Relay -> relay?.open(location.file) ?: return play(RoomLocation.Missing(describe(location)), fileName, resetPosition, quiet)
            is RoomLocation.Missing -> {
                // The room moved on: the file before is not played on beside it.
                _status.value = PlaylistStatus.NotFound(fileName)
                if (_nowPlaying.value != null) player.stop()
                _nowPlaying.value = null
                if (!quiet) sync.postLocal(describe(location), true)
                return
            }
        }
        _status.value = PlaylistStatus.Loading(fileName)
        showPlayer()
        val media = when (location) {
            is RoomLocation.Url -> localMedia(uri).copy(fileName = fileName)
            is RoomLocation.Relay -> location.file.let {
                NowPlaying(it.name.substringBeforeLast('.'), it.name, it.size, 0.0, uri, growing = it.media?.growing == true)
            }
            is RoomLocation.Server -> location.playable.let {
                NowPlaying(it.title, it.fileName, it.sizeBytes, it.durationSeconds, uri, it.itemId, listOf(ServerCopy(it.sourceKey, it.itemId)), it.episode)
            }
            else -> localMedia(uri)
        }
        begin(media)
        // A server's stored seek-preview frames for the seek bar.
        if (location is RoomLocation.Server) {
            val playable = location.playable
            runCatching { mediaSource.value?.server(playable.sourceKey)?.storedSeekFrames(playable.itemId) }.getOrNull()
                ?.let { SeekOffers.remember(playable.url, it) }
        }
        load(media, resetPosition)
        _status.value = PlaylistStatus.Playing(fileName)
    }

    fun describe(location: RoomLocation): String = when (location) {
        is RoomLocation.Local -> "on this device (${location.playable.fileName})"
        is RoomLocation.Server -> "on a media server (${location.playable.fileName})"
        is RoomLocation.Url -> "a link (${location.url})"
        is RoomLocation.Relay -> "${location.file.name} is only with other viewers"
        is RoomLocation.Missing -> location.reason
    }

    /** Locates the room's next entry ahead, so switching to it is quick. */
    suspend fun prepareNext() {
        val room = sync.room.value
        val next = room.playlistIndex?.let { room.playlist.getOrNull(it + 1) } ?: return
        if (prepared?.first == next) return
        prepared = next to scope.async { locate(next) }
    }

    /**
     * Plays a file opened from a network place (through the loopback stream) with the subtitles
     * beside it; [inRoom] also plays it for everyone, as a local file.
     */
    fun playOpenedShare(opened: OpenedNetworkFile, inRoom: Boolean) {
        val media = NowPlaying(opened.fileName.substringBeforeLast('.'), opened.fileName, opened.sizeBytes, 0.0, opened.playbackUrl, episode = episodeFromFile(opened.fileName))
        rememberSidecars(opened.playbackUrl, opened.sidecars)
        val client = sync.client
        if (inRoom && client != null) {
            remember(PlayableMedia(opened.playbackUrl, opened.playbackUrl, opened.fileName, opened.sizeBytes, 0.0, media.title))
            client.playInRoom(opened.fileName)
        }
        start(media, resetPosition = inRoom && client != null)
    }

    /** Plays a media server's [item] here, from where it was left. */
    fun playHere(item: MediaItem) = playServerItem(item, inRoom = false)

    /** Plays a media server's [item] for everyone in the room, from its start. */
    fun playInRoom(item: MediaItem) = playServerItem(item, inRoom = true)

    /** Adds a media server's [item] to the room's playlist. */
    fun addToRoomPlaylist(item: MediaItem) {
        val source = mediaSource.value ?: return
        addingAll = true
        scope.launch { addEpisodes(listOf(item), source) }
    }

    /** Adds the file at [uri] on this device to the room's playlist. */
    fun addLocalToRoomPlaylist(uri: String) {
        scope.launch { addLocalFiles(listOf(uri), null) }
    }

    private fun playServerItem(item: MediaItem, inRoom: Boolean) {
        val source = mediaSource.value ?: return
        loading?.cancel()
        loading = scope.launch {
            val p = try { source.playable(item) } catch (e: CancellationException) { throw e } catch (e: Exception) {
                sync.postLocal("Couldn't play ${item.name}: ${e.message}", true)
                null
            } ?: return@launch
            remember(p)
            if (inRoom) sync.client?.playInRoom(p.fileName)
            play(RoomLocation.Server(p), p.fileName, resetPosition = inRoom, quiet = false)
        }
    }

    /** Subtitles to load with [uri] when it next plays (files dropped together with it). */
    fun rememberSidecars(uri: String, subs: List<ExternalSubtitle>) {
        if (subs.isEmpty()) sidecars.remove(uri) else sidecars[uri] = subs
    }

    /** Adds a subtitle file to the playing file and selects it. */
    fun addExternalSubtitle(url: String, title: String, language: String?) {
        if (!player.isFileLoaded) {
            sync.postLocal("Open a video before adding the subtitle $title", true)
            return
        }
        addSubtitle(ExternalSubtitle(url, title, language), "select")
    }

    /**
     * Keeps [pos] as where [name] was left; it is written to the settings on a pause and at
     * most every [SAVE_EVERY_MS] in between. A file that played to its end starts over next time.
     */
    fun saveSeekPosition(name: String, pos: Double, justPaused: Boolean = false) {
        if (player.state.value.eofReached) return
        seekPositions[name] = pos
        val now = System.currentTimeMillis()
        if (!justPaused && now - lastSave < SAVE_EVERY_MS) return
        lastSave = now
        saves.trySend(name to pos)
    }

    /** Room side: the room's current entry plays here when this device has a copy of it. */
    fun onSyncEvent(event: SyncplayEvent) {
        when (event) {
            is SyncplayEvent.PlaylistIndexChanged -> {
                if (!sync.syncSettings.sharedPlaylists) return
                val name = (sync.client?.state ?: sync.room).value.currentPlaylistFile ?: return
                if (_nowPlaying.value?.fileName?.let { Filenames.same(it, name) } == true) return
                loading?.cancel()
                loading = scope.launch { loadFromRoom(name, autoplay = true, event.resetPosition) }
            }
            is SyncplayEvent.Connected -> tellRoom()
            else -> Unit
        }
    }

    /** Tells the room which file plays here and, with [autoReady], that this client is ready. */
    private fun tellRoom() {
        val media = _nowPlaying.value ?: return
        val client = sync.client ?: return
        if (!player.isFileLoaded) return
        client.setFile(media.fileName, player.duration, media.sizeBytes)
        if (autoReady) client.setReady(true)
    }

    suspend fun onPlayerEvent(event: PlayerEvent) {
        val media = _nowPlaying.value ?: return
        when (event) {
            is PlayerEvent.EndOfFile -> if (event.url == media.url) {
                seekPositions.remove(media.fileName)
                saves.send(media.fileName to 0.0)
            }
            is PlayerEvent.LoadFailed -> if (event.url == media.url && pending?.media == media) {
                loading?.cancel()
                pending = null
                sync.postLocal("Couldn't play ${media.fileName}: ${event.message}", true)
            }
            is PlayerEvent.FileLoaded -> if (event.url == media.url) tellRoom()
        }
    }

    private fun addSubtitle(sub: ExternalSubtitle, flag: String) {
        val known = synchronized(queuedSubs) { queuedSubs.any { it.url == sub.url } }
        if (known) return
        if (player.command(arrayOf("sub-add", sub.url, flag, sub.title, sub.language.orEmpty()))) {
            synchronized(queuedSubs) { queuedSubs += sub }
        }
    }

    private fun localMedia(uri: String): NowPlaying {
        val file = local.files.value.firstOrNull { it.uri == uri }
        val path = FileLocalLibrary.pathOf(uri)
        val name = file?.name ?: path?.fileName?.toString() ?: FileNames.baseName(uri)
        val size = file?.sizeBytes ?: path?.let { runCatching { Files.size(it) }.getOrNull() } ?: 0L
        return NowPlaying(
            title = name.substringBeforeLast('.'),
            fileName = name,
            sizeBytes = size,
            durationHint = 0.0,
            url = uri,
            episode = episodeFromFile(name, file?.directory),
        )
    }

    companion object {
        const val SAVE_EVERY_MS = 5_000L

        private fun plural(n: Int, what: String) = if (n == 1) "1 $what" else "$n ${what}s"

        /**
         * The episodes of a season after [anchorPlayable] (from it with [includeAnchor]), in the
         * season's order; an anchor missing from the list is placed by its episode number.
         */
        fun selectRestOfSeason(episodes: List<PlayableMedia>, anchorPlayable: PlayableMedia, includeAnchor: Boolean): List<PlayableMedia> {
            val at = episodes.indexOfFirst { it.itemId == anchorPlayable.itemId }
            if (at >= 0) return episodes.drop(if (includeAnchor) at else at + 1)
            val number = anchorPlayable.episode?.episode ?: return emptyList()
            val rest = episodes.filter { e -> e.episode?.episode?.let { if (includeAnchor) it >= number else it > number } == true }
            return if (includeAnchor) listOf(anchorPlayable) + rest.filter { it.episode?.episode != number } else rest
        }

        /** The first of [ordered] file names that the room's [playlist] doesn't hold yet. */
        fun pickNextEpisode(ordered: List<String>, playlist: List<String>): String? =
            ordered.firstOrNull { name -> playlist.none { Filenames.same(it, name) } }
    }
}
