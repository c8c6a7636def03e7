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
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Builds episode info from a file name; the key is "file/" plus the normalized title.
fun episodeFromFile(fileName: String, directory: String? = null): EpisodeInfo? =
    FileNames.parseEpisode(fileName, directory)?.let { p ->
        EpisodeInfo(p.title, p.season, p.episode, p.year, "file/" + FileNames.normalize(p.title))
    }

/** A file asked of the player and not loaded yet. */
data class Pending(val media: NowPlaying)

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
) {
    internal val _nowPlaying = MutableStateFlow<NowPlaying?>(null)
    val nowPlaying: StateFlow<NowPlaying?> = _nowPlaying.asStateFlow()

    @Volatile internal var pending: Pending? = null

    /** Seconds where each file name was last left. */
    val seekPositions = ConcurrentHashMap<String, Double>()

    /** Subtitles added to the loaded file. */
    val queuedSubs: MutableList<ExternalSubtitle> = mutableListOf()

    /** Files played in the room from here, by name. */
    private val played = ConcurrentHashMap<String, String>()
    private val sidecars = ConcurrentHashMap<String, List<ExternalSubtitle>>()
    private val _playerRequests = MutableStateFlow(0)

    /** Counts up on each [showPlayer]; the window opens the player for counts above [handledPlayerRequests]. */
    val playerRequests: StateFlow<Int> = _playerRequests.asStateFlow()
    var handledPlayerRequests = 0

    /** Marks this client ready in the room when a file loads. */
    @Volatile var autoReady = false

    private val positionsLoaded = scope.launch { SeekPositionLoader(store, this@PlaylistController)() }
    private val saves = Channel<Pair<String, Double>>(Channel.UNLIMITED)
    private var lastSave = 0L
    private var loading: Job? = null

    init {
        scope.launch { for ((name, pos) in saves) runCatching { saveSeekPositionTo(store, name, pos) } }
        scope.launch { player.state.collect(WasPausedCollector(Ref.BooleanRef(), this@PlaylistController)) }
        scope.launch { player.events.collect(PlayerEventCollector(this@PlaylistController)) }
        scope.launch { sync.events.collect(SyncEventCollector(this@PlaylistController)) }
    }

    fun showPlayer() {
        _playerRequests.update { it + 1 }
    }

    /**
     * Plays the file at [uri] here, from where it was left, and opens the player. [inRoom] also
     * plays it for everyone: its name goes into the room's playlist and becomes the current entry.
     */
    fun playLocal(uri: String, inRoom: Boolean) {
        val media = localMedia(uri)
        val client = sync.client
        if (inRoom && client != null) {
            played[media.fileName] = uri
            client.playInRoom(media.fileName)
        }
        pending = Pending(media)
        _nowPlaying.value = media
        synchronized(queuedSubs) { queuedSubs.clear() }
        loading?.cancel()
        loading = scope.launch {
            positionsLoaded.join()
            player.load(uri, media.title, paused = false, start = seekPositions[media.fileName] ?: 0.0)
            awaitFileLoaded(this@PlaylistController, media)
            pending = null
            val found = local.sidecarsBeside(uri, media.fileName) + sidecars.remove(uri).orEmpty()
            found.distinctBy { it.url }.forEach { addSubtitle(it, "auto") }
        }
        showPlayer()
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

    /** Room side: the room's current entry plays here when a local file has its name. */
    fun onSyncEvent(event: SyncplayEvent) {
        when (event) {
            is SyncplayEvent.PlaylistIndexChanged -> {
                val name = (sync.client?.state ?: sync.room).value.currentPlaylistFile ?: return
                if (_nowPlaying.value?.fileName?.let { Filenames.same(it, name) } == true) return
                val uri = played[name] ?: local.files.value.firstOrNull { Filenames.same(it.name, name) }?.uri
                if (uri == null) sync.postLocal("$name isn't in your folders", true) else playLocal(uri, false)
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
    }
}
