/*
 * Drives one libmpv instance and republishes what it reports as Kotlin flows. The constructor sets
 * the options, initializes mpv, registers the properties in OBSERVED and starts a daemon thread
 * that blocks in mpv_wait_event; onEvent and onProperty run on that thread and fold each change
 * into the state through publish. Commands from callers (load, seek, property setters) go straight
 * to mpv on the caller's thread, and most resulting changes come back as property events instead
 * of being set directly. close must come last: it sets the closed flag every call checks, wakes
 * the event thread and destroys the mpv handle.
 */
package com.melderia.player

import com.melderia.Logger
import com.melderia.ui.mobile.PlayerVolume
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * The [Player] on libmpv (the system's libmpv.so.2 over JNA). Events are read on a thread of
 * its own and turned into [state], [tracks] and [events].
 *
 * [options] are mpv options set before start-up, over [DEFAULT_OPTIONS]: for example
 * `mapOf("hwdec" to "no", "alang" to "jpn,ja")`, or `mapOf("vo" to "null", "ao" to "null")`
 * for a player without picture or sound. With vo=libmpv (the default) the picture is drawn
 * through [video]; [maxRenderEdge] caps its long edge.
 */
class MpvPlayer(
    options: Map<String, String> = emptyMap(),
    maxRenderEdge: Int = 1920,
) : Player, PlayerVolume, AutoCloseable {
    /**
     * Reading it loads libmpv, so a missing library makes construction throw.
     */
    private val lib = LibMpv.instance
    private val ctx: Pointer
    /**
     * Read once; load uses it to choose the loadfile argument layout.
     */
    private val apiVersion = lib.mpv_client_api_version()

    private val _state = MutableStateFlow(PlaybackState())
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()
    private val _tracks = MutableStateFlow<List<Track>>(emptyList())
    override val tracks: StateFlow<List<Track>> = _tracks.asStateFlow()
    /**
     * tryEmit never suspends: with a collector 64 events behind it returns false and the event is
     * lost, and with no collector events are not kept.
     */
    private val _events = MutableSharedFlow<PlayerEvent>(extraBufferCapacity = 64)
    override val events: SharedFlow<PlayerEvent> = _events.asSharedFlow()
    private val _cover = MutableStateFlow<ByteArray?>(null)
    override val coverArt: StateFlow<ByteArray?> = _cover.asStateFlow()
    private val _volume = MutableStateFlow(100.0)
    override val volume: StateFlow<Double> = _volume.asStateFlow()
    private val _muted = MutableStateFlow(false)
    override val muted: StateFlow<Boolean> = _muted.asStateFlow()
    /**
     * Taken from mpv's volume-max at start-up; setVolume clamps to it.
     */
    override var max: Double = 100.0
        private set
    private val _debugInfo = MutableStateFlow<PlayerDebugInfo?>(null)
    override val debugInfo: StateFlow<PlayerDebugInfo?> = _debugInfo.asStateFlow()

    /** The software-rendered picture; null when another video output was chosen (e.g. vo=null). */
    val video: MpvVideo?

    @Volatile private var closed = false
    /**
     * The last time-pos seen, or a position set ahead of mpv by load or seekFromSync; written from
     * both the event thread and callers.
     */
    @Volatile private var position = 0.0
    /**
     * Seconds of demuxer cache, folded into the state along with the position.
     */
    @Volatile private var cache = 0.0
    /**
     * The title given to load, the last fallback in refreshTags.
     */
    @Volatile private var loadTitle: String? = null
    /**
     * Tags read from the file itself, only for audio-only files; cleared at each file start.
     */
    @Volatile private var embedded: EmbeddedTags? = null
    @Volatile private var visualizing = false
    /**
     * The position from before the latest user seek; load clears it.
     */
    @Volatile private var undo: Double? = null
    @Volatile private var audioDelay = 0.0
    @Volatile private var subScale = 1.0
    /**
     * False only after seekFromSync, until the next user seek or load.
     */
    @Volatile override var userSeeked: Boolean = true
        private set
    /**
     * Its answers decide whether a position, cache or debug update is published at that moment.
     */
    private val signals = PlaybackSignals()
    private val visualizer = AudioVisualizerController()
    /**
     * The latest mpv log lines for the debug view, capped at LOG_LINES; guarded by its own lock
     * since the event thread writes while refreshDebug copies.
     */
    private val log = ArrayDeque<String>()
    private val eventThread: Thread

    init {
        // Must come before mpv_create, which fails under a locale that formats numbers another
        // way.
        LibMpv.useCNumbers()
        ctx = lib.mpv_create() ?: error("mpv_create failed")
        val all = DEFAULT_OPTIONS + options
        // A rejected option is logged and skipped, so an unknown name from the caller does not
        // stop start-up.
        for ((name, value) in all) {
            val err = lib.mpv_set_option_string(ctx, name, value)
            if (err < 0) Logger.w(TAG, "option $name=$value: ${lib.mpv_error_string(err)}")
        }
        val err = lib.mpv_initialize(ctx)
        // Only a failed initialization aborts construction.
        check(err >= 0) { "mpv_initialize: ${lib.mpv_error_string(err)}" }
        // The list index goes in as reply_userdata; onProperty dispatches by name instead.
        OBSERVED.forEachIndexed { i, (name, format) -> lib.mpv_observe_property(ctx, i.toLong(), name, format) }
        lib.mpv_request_log_messages(ctx, "warn")
        max = propertyDouble("volume-max") ?: 100.0
        // Reads the merged map, so a caller's vo overrides the default; vo=null gives no video.
        video = if (all["vo"] == "libmpv") MpvVideo(lib, ctx, maxRenderEdge) else null
        // Started last so every field is set before events arrive; as a daemon it does not keep
        // the JVM alive.
        eventThread = Thread(::eventLoop, "mpv-events").apply { isDaemon = true; start() }
    }

    /**
     * Per-file fields are reset before the command, so the new file's events find them cleared;
     * speed is kept across files.
     */
    override fun load(url: String, mediaTitle: String?, paused: Boolean, start: Double) {
        loadTitle = mediaTitle
        userSeeked = true
        undo = null
        // A negative start is treated as 0.
        position = start.coerceAtLeast(0.0)
        _tracks.value = emptyList()
        _cover.value = null
        _state.update { PlaybackState(url = url, paused = paused, position = position, speed = it.speed) }
        // Per-file options; %n% quotes a value of n bytes, so commas in a title are safe.
        val opts = buildList {
            // A start of 0 adds nothing, so the file opens at its own beginning.
            if (start > 0) add("start=$start")
            // The count is in UTF-8 bytes, not characters: "Café, Live" has 10 characters but 11
            // bytes, giving force-media-title=%11%Café, Live.
            mediaTitle?.let { add("force-media-title=%${it.encodeToByteArray().size}%$it") }
        }.joinToString(",")
        // mpv 0.35 (client API 2.0) takes the options third; 0.38 (API 2.3) put an index before them.
        val args = if (apiVersion >= LibMpv.API_LOADFILE_INDEX) arrayOf("loadfile", url, "replace", "-1", opts)
        else arrayOf("loadfile", url, "replace", opts)
        // Only a refusal of the command itself is reported here; a file that fails while opening
        // arrives later as END_FILE with an error.
        if (!command(args)) _events.tryEmit(PlayerEvent.LoadFailed(url, "mpv refused to load the file"))
        // After loadfile: before it, keep-open would pause an ended file again and the new one with it.
        setProperty("pause", yesNo(paused))
    }

    override fun stop() {
        command(arrayOf("stop"))
    }

    override fun seek(position: Double) {
        // Runs before the command, so undo holds the position from before the seek.
        markUserSeek()
        command(arrayOf("seek", position.toString(), "absolute"))
    }

    override fun seekFromSync(position: Double) {
        // No undo position is saved for seeks that come from sync.
        userSeeked = false
        // The room is told this position before mpv reports it.
        this.position = position
        command(arrayOf("seek", position.toString(), "absolute"))
    }

    override fun seekRelative(offset: Double) {
        markUserSeek()
        // exact keeps a short relative jump from snapping to a keyframe.
        command(arrayOf("seek", offset.toString(), "relative+exact"))
    }

    /**
     * The getter returns the last speed mpv reported; a value set here shows only after mpv's
     * speed event.
     */
    override var speed: Double
        get() = _state.value.speed
        set(value) {
            setProperty("speed", value.toString())
        }

    override fun add(property: String, delta: Double) {
        command(arrayOf("add", property, delta.toString()))
    }

    override fun cycle(property: String, down: Boolean) {
        command(arrayOf("cycle", property, if (down) "down" else "up"))
    }

    override fun command(args: Array<out String>): Boolean {
        // After close the handle is destroyed, so every call into mpv checks closed first.
        if (closed) return false
        @Suppress("UNCHECKED_CAST")
        val err = lib.mpv_command(ctx, args as Array<String>)
        if (err < 0) Logger.w(TAG, "${args.firstOrNull()}: ${lib.mpv_error_string(err)}")
        // True when mpv accepted the command; the command may still fail while it runs.
        return err >= 0
    }

    /** Marks the latest seek as the user's and keeps the position before it, for Undo seek. */
    override fun markUserSeek() {
        userSeeked = true
        // currentPosition is the last time-pos event, so it may trail playback by one event.
        undo = currentPosition()
    }

    override fun seekUndoPosition(): Double? = undo

    override fun setUserAudioDelay(seconds: Double) {
        audioDelay = seconds
        setProperty("audio-delay", seconds.toString())
    }

    override fun userAudioDelay(): Double = audioDelay

    override fun propertyDouble(name: String): Double? {
        if (closed) return null
        // mpv writes the C double into these 8 bytes; the result is null when the property is
        // absent or unavailable, such as duration before a file loads.
        val out = Memory(8)
        return if (lib.mpv_get_property(ctx, name, LibMpv.FORMAT_DOUBLE, out) >= 0) out.getDouble(0) else null
    }

    override fun propertyString(name: String): String? {
        if (closed) return null
        val p = lib.mpv_get_property_string(ctx, name) ?: return null
        // The text is copied before mpv's buffer is freed, and the buffer is freed even if
        // decoding throws.
        return try { p.getString(0, "UTF-8") } finally { lib.mpv_free(p) }
    }

    private fun setProperty(name: String, value: String): Boolean {
        if (closed) return false
        val err = lib.mpv_set_property_string(ctx, name, value)
        if (err < 0) Logger.w(TAG, "set $name=$value: ${lib.mpv_error_string(err)}")
        return err >= 0
    }

    override fun selectTrack(type: TrackType, id: Int?) {
        val property = when (type) { TrackType.AUDIO -> "aid"; TrackType.VIDEO -> "vid"; TrackType.SUBTITLE -> "sid" }
        // A null id sends "no", which turns that track type off.
        setProperty(property, id?.toString() ?: "no")
    }

    override fun setSubtitleScale(scale: Double) {
        // Kept locally so subtitleScale answers without asking mpv, as audioDelay does for the
        // delay.
        subScale = scale
        setProperty("sub-scale", scale.toString())
    }

    override fun subtitleScale(): Double = subScale

    override fun showText(text: String, durationMs: Int) {
        command(arrayOf("show-text", text, durationMs.toString()))
    }

    override fun screenshot(path: String, subtitles: Boolean): Boolean =
        command(arrayOf("screenshot-to-file", path, if (subtitles) "subtitles" else "video"))

    override val isFileLoaded: Boolean get() = _state.value.fileLoaded
    override var isPaused: Boolean
        get() = propertyString("pause")?.let { it == "yes" } ?: _state.value.paused
        set(value) {
            setProperty("pause", yesNo(value))
        }
    override val duration: Double get() = _state.value.duration
    override fun currentPosition(): Double = position

    override fun setAudioVisualizerColor(rgb: Int) = visualize { onColor(rgb) }

    override fun setVolume(percent: Double) {
        // Clamped to 0..max: with max 130, 150 becomes 130 and -5 becomes 0.
        setProperty("volume", percent.coerceIn(0.0, max).toString())
    }

    override fun setMuted(muted: Boolean) {
        setProperty("mute", yesNo(muted))
    }

    override var debugMode: Boolean = false
        set(value) {
            field = value
            // Debug mode widens mpv's log from warn to info; switching it off goes back to warn.
            if (!closed) lib.mpv_request_log_messages(ctx, if (value) "info" else "warn")
            // Also clears the debug info when switched off.
            refreshDebug()
        }

    /** Stops the event thread and frees mpv; the player is unusable afterwards. */
    override fun close() {
        // A second close does nothing.
        if (closed) return
        // The video side is closed while mpv still exists.
        video?.close()
        closed = true
        // Unblocks mpv_wait_event(-1) so the loop sees closed and ends; the join waits up to 5
        // seconds before mpv is destroyed.
        lib.mpv_wakeup(ctx)
        eventThread.join(5000)
        lib.mpv_terminate_destroy(ctx)
    }

    private fun eventLoop() {
        while (!closed) {
            // -1 waits without limit; a wakeup returns an event with id 0, which onEvent ignores,
            // and the loop then checks closed.
            val event = lib.mpv_wait_event(ctx, -1.0)
            val id = event.getInt(0)
            if (id == LibMpv.EVENT_SHUTDOWN) break
            // mpv_event: int event_id, int error, uint64 reply_userdata, void* data.
            val data = event.getPointer(16)
            try {
                // An exception in one handler is logged and the loop goes on with the next event.
                onEvent(id, data)
            } catch (e: Exception) {
                Logger.e(TAG, "event $id", e)
            }
        }
    }

    private fun onEvent(id: Int, data: Pointer?) {
        // Fields of mpv's event structs are pointer-sized apart: in mpv_event_property the int
        // format sits at p and is padded, so data starts at 2p (16 on 64-bit, 8 on 32-bit).
        val p = Native.POINTER_SIZE.toLong()
        when (id) {
            LibMpv.EVENT_PROPERTY_CHANGE -> if (data != null) {
                // mpv_event_property: const char* name, int format, void* data.
                onProperty(data.getPointer(0).getString(0), data.getInt(p), data.getPointer(2 * p))
            }
            LibMpv.EVENT_LOG_MESSAGE -> if (data != null) {
                // mpv_event_log_message: prefix, level, text.
                addLog(data.getPointer(p).getString(0), data.getPointer(0).getString(0), data.getPointer(2 * p).getString(0, "UTF-8"))
            }
            LibMpv.EVENT_START_FILE -> {
                // A new file starts: signals, embedded tags and the visualiser are reset.
                signals.reset()
                embedded = null
                visualize { onNewFile() }
            }
            LibMpv.EVENT_FILE_LOADED -> {
                refreshTracks()
                val url = _state.value.url
                // For audio-only files, tags and cover art are read through EmbeddedMedia; any
                // failure just leaves them null.
                if (url != null && AudioOnly.isAudioOnly(_tracks.value)) {
                    embedded = runCatching { EmbeddedMedia.readPrefix(url)?.let(EmbeddedMedia::read) }.getOrNull()
                    _cover.value = embedded?.picture
                }
                // Runs after the embedded tags are read, so refreshTags can fall back to them.
                refreshTags()
                refreshChapters()
                // The duration change arrives after file-loaded; read it now so FileLoaded listeners have it.
                publish { it.copy(fileLoaded = true, eofReached = false, duration = propertyDouble("duration") ?: it.duration) }
                if (url != null) _events.tryEmit(PlayerEvent.FileLoaded(url))
            }
            LibMpv.EVENT_END_FILE -> if (data != null) {
                // mpv_event_end_file: int reason, int error.
                val url = _state.value.url
                // Other reasons send no event but still clear fileLoaded.
                when (data.getInt(0)) {
                    LibMpv.END_EOF -> _events.tryEmit(PlayerEvent.EndOfFile(url))
                    // The error code is the int at offset 4.
                    LibMpv.END_ERROR -> _events.tryEmit(PlayerEvent.LoadFailed(url, lib.mpv_error_string(data.getInt(4))))
                }
                publish { it.copy(fileLoaded = false) }
            }
            // The seek has finished: the held position is published and seeking is cleared.
            LibMpv.EVENT_PLAYBACK_RESTART -> publish { it.copy(position = position, seeking = false) }
        }
    }

    private fun onProperty(name: String, format: Int, value: Pointer?) {
        // Each observed property has a fixed format from OBSERVED, so only the matching one of
        // these four values is set; when mpv sends no value, the defaults apply and duration, for
        // one, becomes 0.
        val number = if (format == LibMpv.FORMAT_DOUBLE && value != null) value.getDouble(0) else null
        val flag = format == LibMpv.FORMAT_FLAG && value != null && value.getInt(0) != 0
        val text = if (format == LibMpv.FORMAT_STRING && value != null) value.getPointer(0)?.getString(0, "UTF-8") else null
        // INT64 is narrowed to Int, which is enough for width and height.
        val int = if (format == LibMpv.FORMAT_INT64 && value != null) value.getLong(0).toInt() else 0
        val now = System.currentTimeMillis()
        when (name) {
            "time-pos" -> {
                position = number ?: 0.0
                // signals gets the time and whether a seek is in progress, and decides whether
                // this position is published.
                if (signals.position(now, _state.value.seeking)) publish { it.copy(position = position, cacheSeconds = cache) }
                // Debug facts follow the same timing, and only in debug mode.
                if (debugMode && signals.stats(now)) refreshDebug()
            }
            "duration" -> publish { it.copy(duration = number ?: 0.0) }
            "pause" -> publish { it.copy(paused = flag) }
            "speed" -> publish { it.copy(speed = number ?: 1.0) }
            "seeking" -> publish { it.copy(seeking = flag, position = position) }
            "paused-for-cache" -> publish { it.copy(buffering = flag, cacheSeconds = cache) }
            "eof-reached" -> {
                // EndOfFile fires only on the change from not-at-end to at-end, so repeated
                // reports of yes emit once.
                val was = _state.value.eofReached
                publish { it.copy(eofReached = flag) }
                if (flag && !was) _events.tryEmit(PlayerEvent.EndOfFile(_state.value.url))
            }
            "demuxer-cache-duration" -> {
                cache = number ?: 0.0
                // Published only when signals accepts the new cache value, given the buffering
                // state.
                if (signals.cache(cache, _state.value.buffering)) publish { it.copy(cacheSeconds = cache) }
            }
            "chapter-list" -> refreshChapters()
            "track-list" -> refreshTracks()
            "metadata" -> refreshTags()
            "video-params/aspect" -> publish { it.copy(displayAspect = number ?: 0.0) }
            "video-codec" -> publish { it.copy(videoCodec = text) }
            "hwdec-current" -> publish { it.copy(hwdec = text) }
            "width" -> publish { it.copy(videoWidth = int) }
            "height" -> publish { it.copy(videoHeight = int) }
            "estimated-vf-fps" -> if (number == null || signals.stats(now)) publish { it.copy(videoFps = number ?: 0.0) }
            "volume" -> _volume.value = number ?: _volume.value
            "mute" -> _muted.value = flag
        }
    }

    /** Every change goes through here, so the audio-only presentation stays applied. */
    private fun publish(change: (PlaybackState) -> PlaybackState) = _state.update { old ->
        val next = change(old)
        // update's compare-and-set loop may run change more than once under contention, so change
        // must have no side effects.
        next.withAudioPresentation(_tracks.value, next.mediaTitle, next.mediaArtist, visualizing)
    }

    private fun refreshTracks() {
        // Each track is read through per-index property strings; a missing count means no tracks.
        val count = propertyString("track-list/count")?.toIntOrNull() ?: 0
        _tracks.value = (0 until count).mapNotNull { i ->
            val get = { key: String -> propertyString("track-list/$i/$key") }
            // Types other than video, audio and sub, and tracks without a numeric id, are skipped.
            val type = when (get("type")) {
                "video" -> TrackType.VIDEO
                "audio" -> TrackType.AUDIO
                "sub" -> TrackType.SUBTITLE
                else -> return@mapNotNull null
            }
            // Cover pictures count as images whether mpv marks them image or albumart.
            Track(
                id = get("id")?.toIntOrNull() ?: return@mapNotNull null,
                type = type,
                selected = get("selected") == "yes",
                image = get("image") == "yes" || get("albumart") == "yes",
                codec = get("codec"),
                title = get("title"),
                lang = get("lang"),
                external = get("external") == "yes",
            )
        }
        // The visualiser sees the new tracks first, then publish reapplies the audio presentation
        // with them.
        visualize { onTracks(_tracks.value, canRender = video != null) }
        publish { it }
    }

    private fun refreshChapters() {
        val count = propertyString("chapter-list/count")?.toIntOrNull() ?: 0
        val chapters = (0 until count).mapNotNull { i ->
            val time = propertyDouble("chapter-list/$i/time") ?: return@mapNotNull null
            Chapter(propertyString("chapter-list/$i/title"), time)
        }
        publish { it.copy(chapters = chapters) }
    }

    private fun refreshTags() {
        // Precedence: mpv's metadata, then the file's embedded tags, then the title passed to
        // load.
        val title = MediaTags.title(::propertyString) ?: embedded?.title ?: loadTitle
        val artist = MediaTags.artist(::propertyString) ?: embedded?.artist
        publish { it.copy(mediaTitle = title, mediaArtist = artist) }
    }

    /** Hands the visualiser's next graph to mpv's `lavfi-complex`. */
    private fun visualize(next: AudioVisualizerController.() -> VisualizerCommand) {
        // Locked so the event thread and a caller setting the colour can't interleave graph
        // changes; a null from commit leaves everything as it was.
        val live = synchronized(visualizer) {
            visualizer.commit(visualizer.next()) { graph -> setProperty("lavfi-complex", graph) }
        } ?: return
        visualizing = live
        // The render edge follows the visualiser's profile only while the visualiser is live.
        video?.visualizerEdge = if (live) visualizer.profile.longEdge else null
        publish { it }
    }

    private fun addLog(level: String, prefix: String, text: String) {
        // An unknown level is shown as I.
        val letter = LOG_LETTERS[level] ?: 'I'
        val line = "${LocalTime.now().format(TIME)} $letter/mpv.$prefix: ${text.trimEnd()}"
        // Error and fatal lines also go to the program's log, whatever the debug mode.
        if (letter == 'E' || letter == 'F') Logger.e(TAG, "$prefix: ${text.trimEnd()}")
        synchronized(log) {
            log.addLast(line)
            // The oldest lines fall off once there are more than 300.
            while (log.size > LOG_LINES) log.removeFirst()
        }
        if (debugMode) refreshDebug()
    }

    private fun refreshDebug() {
        // Off or closed clears the info, so stale facts don't remain.
        if (!debugMode || closed) {
            _debugInfo.value = null
            return
        }
        val s = _state.value
        // Null or blank facts are left out: with neither vo nor ao known, Output joins to "" and
        // is dropped.
        val facts = listOf(
            "File" to s.url,
            "Video" to s.videoCodec?.let { "$it ${s.videoWidth}x${s.videoHeight} ${"%.2f".format(s.videoFps)} fps" },
            "Hardware decoding" to s.hwdec,
            "Audio" to propertyString("audio-codec-name"),
            "Output" to listOfNotNull(propertyString("current-vo"), propertyString("current-ao")).joinToString(" / "),
            "Cache" to "%.1f s".format(cache),
            "Dropped frames" to propertyString("frame-drop-count"),
            "A/V sync" to propertyString("avsync"),
            "Speed" to s.speed.toString(),
        ).mapNotNull { (name, value) -> value?.takeIf { it.isNotBlank() }?.let { name to it } }
        // The log is copied under its lock.
        _debugInfo.value = PlayerDebugInfo(facts, synchronized(log) { log.toList() }, propertyString("mpv-version") ?: "libmpv")
    }

    private fun yesNo(on: Boolean) = if (on) "yes" else "no"

    companion object {
        private const val TAG = "MpvPlayer"
        private const val LOG_LINES = 300
        private val TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
        private val LOG_LETTERS = mapOf(
            "fatal" to 'F', "error" to 'E', "warn" to 'W', "info" to 'I', "v" to 'V', "debug" to 'D', "trace" to 'T',
        )

        /** Set before start-up; the caller's options win. */
        val DEFAULT_OPTIONS = mapOf(
            "config" to "no",
            "terminal" to "no",
            "idle" to "yes",
            "keep-open" to "yes",
            "osc" to "no",
            "input-default-bindings" to "no",
            "input-vo-keyboard" to "no",
            "vo" to "libmpv",
            "hwdec" to "auto-copy",
            // Without a sound device mpv drops the audio; a song with cover art then ends at once on
            // its picture and keep-open pauses it.
            "audio-fallback-to-null" to "yes",
            // Sidecar subtitles are found and added by the program (LocalLibrary.sidecarsBeside).
            "sub-auto" to "no",
            // An HLS playlist's #EXT-X-START is kept to: a growing relayed file opens at its start, not
            // 3 segments before its written end, where ffmpeg starts a playlist without an end.
            "demuxer-lavf-o" to "prefer_x_start=1",
        )

        /**
         * The index in this list becomes reply_userdata. FORMAT_NONE entries only signal a change;
         * their handlers read the details again through property strings.
         */
        private val OBSERVED = listOf(
            "time-pos" to LibMpv.FORMAT_DOUBLE,
            "duration" to LibMpv.FORMAT_DOUBLE,
            "pause" to LibMpv.FORMAT_FLAG,
            "speed" to LibMpv.FORMAT_DOUBLE,
            "seeking" to LibMpv.FORMAT_FLAG,
            "paused-for-cache" to LibMpv.FORMAT_FLAG,
            "eof-reached" to LibMpv.FORMAT_FLAG,
            "demuxer-cache-duration" to LibMpv.FORMAT_DOUBLE,
            "chapter-list" to LibMpv.FORMAT_NONE,
            "track-list" to LibMpv.FORMAT_NONE,
            "metadata" to LibMpv.FORMAT_NONE,
            "video-params/aspect" to LibMpv.FORMAT_DOUBLE,
            "video-codec" to LibMpv.FORMAT_STRING,
            "hwdec-current" to LibMpv.FORMAT_STRING,
            "width" to LibMpv.FORMAT_INT64,
            "height" to LibMpv.FORMAT_INT64,
            "estimated-vf-fps" to LibMpv.FORMAT_DOUBLE,
            "volume" to LibMpv.FORMAT_DOUBLE,
            "mute" to LibMpv.FORMAT_FLAG,
        )
    }
}
