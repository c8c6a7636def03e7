/*
 * Holds one Syncplay room connection and turns it into state flows and a chat feed. connect
 * creates a client and starts three coroutines. One copies client states through publish into room
 * and roomView, one passes events through onEvent into events and the feed, and keepConnected
 * reruns the client with backoff. The client field is the shared switch: disconnect or a fatal
 * refusal sets it to null, and each loop stops once its client is no longer current. FeedMessage
 * is the line type kept in messages and sent on feed.
 */
package com.melderia.sync

import com.melderia.Logger
import com.melderia.data.SavedRoom
import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.DeviceAuth
import com.melderia.syncplay.PlayerAdapter
import com.melderia.syncplay.RoomState
import com.melderia.syncplay.SyncSettings
import com.melderia.syncplay.SyncplayClient
import com.melderia.syncplay.SyncplayConfig
import com.melderia.syncplay.SyncplayEvent
import com.melderia.syncplay.SyncplayException
import com.melderia.syncplay.YarmiplayRoom
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The room as the playlist UI names it. */
typealias Room = RoomState

/** One line of the room feed; [from] is null for local and server notices. */
data class FeedMessage(
    val from: String?,
    val text: String,
    val isError: Boolean = false,
    val atMillis: Long = System.currentTimeMillis(),
) {
    /** Notices always show over the video; chat only when the user wants chat there. */
    fun showsOnVideo(chatOnVideo: Boolean): Boolean = from == null || chatOnVideo
}

/**
 * The Syncplay room connection: one [SyncplayClient] per [connect], reconnected after drops until
 * [disconnect] or a refusal; the room, its events and the chat feed outlive the connection.
 */
class SyncController(
    private val scope: CoroutineScope,
    private val player: () -> PlayerAdapter?,
    private val confirmPlainText: suspend (host: String, port: Int) -> Boolean,
    private val confirmCertificate: suspend (String) -> Boolean = confirmUntrustedCertificate,
    private val deviceAuth: DeviceAuth? = null,
) {
    /**
     * Holds the current client's latest state, or the disconnected copy published by disconnect.
     */
    private val _room = MutableStateFlow(RoomState())
    val room: StateFlow<RoomState> = _room.asStateFlow()
    private val _roomView = MutableStateFlow(RoomState())
    /** [room] for display: keeps the last known people while reconnecting. */
    val roomView: StateFlow<RoomState> = _roomView.asStateFlow()
    /**
     * tryEmit never suspends; it drops an event only when a slow subscriber leaves all 256 slots
     * full.
     */
    private val _events = MutableSharedFlow<SyncplayEvent>(extraBufferCapacity = 256)
    val events: SharedFlow<SyncplayEvent> = _events
    /**
     * Same rule as events, with 64 slots.
     */
    private val _feed = MutableSharedFlow<FeedMessage>(extraBufferCapacity = 64)
    /** New feed lines as they come. */
    val feed: SharedFlow<FeedMessage> = _feed
    private val _messages = MutableStateFlow<List<FeedMessage>>(emptyList())
    /** The feed so far (the last [FEED_MAX]). */
    val messages: StateFlow<List<FeedMessage>> = _messages.asStateFlow()

    /**
     * Kept only in memory; onEvent checks it before posting chat.
     */
    private val _blocked = MutableStateFlow<Set<String>>(emptySet())
    /** Names whose chat this device hides, for this run of the program. */
    val blocked: StateFlow<Set<String>> = _blocked.asStateFlow()

    /**
     * Other code compares against this identity, so a replaced client's loop stops.
     */
    @Volatile var client: SyncplayClient? = null
        private set
    /**
     * The three coroutines of the current client; disconnect cancels them.
     */
    private var jobs: List<Job> = emptyList()

    var syncSettings: SyncSettings = SyncSettings()
        set(value) {
            field = value
            // A live client gets new settings at once; connect applies them to each new client.
            client?.settings = value
        }

    /** Show room chat in the feed on this device. */
    var showChat: Boolean = true

    /** "host:port" of the current connection. */
    val server: String? get() = client?.config?.let { "${it.host}:${it.port}" }

    /** [room] on this connection's server as [SavedRoom.key] names it; null while not connected. */
    fun roomKey(room: String): String? = client?.config?.let { SavedRoom(it.host, it.port, it.useTls, it.username, room).key }

    /** Connecting, connected or reconnecting. */
    fun isActive(): Boolean = client != null

    fun connect(config: SyncplayConfig) {
        // Only one client exists at a time; the old one is closed and reported before the new one
        // starts.
        disconnect()
        val c = SyncplayClient(config, player, confirmPlainText, confirmCertificate, deviceAuth)
        c.settings = syncSettings
        client = c
        jobs = listOf(
            scope.launch { c.state.collect(::publish) },
            scope.launch { c.events.collect(::onEvent) },
            scope.launch { keepConnected(c) },
        )
    }

    fun disconnect() {
        // Cancels even when client is already null, for example after a refusal, and then returns
        // without a second report.
        jobs.forEach { it.cancel() }
        val c = client ?: return
        client = null
        c.close()
        // Clears users, error and yarmiplay; with status DISCONNECTED, roomView takes this state
        // whole.
        publish(c.state.value.copy(status = ConnectionStatus.DISCONNECTED, users = emptyList(), error = null, yarmiplay = YarmiplayRoom()))
        // Goes only to event subscribers and skips onEvent, so the feed gets no line for it.
        _events.tryEmit(SyncplayEvent.Disconnected(null))
    }

    fun sendChat(text: String) { client?.sendChat(text) }

    fun setReady(ready: Boolean) { client?.setReady(ready) }

    fun postLocal(text: String, isError: Boolean = false) = post(FeedMessage(null, text, isError))

    /** Hides [name]'s chat from now on, and the lines already shown. */
    fun block(name: String) {
        _blocked.update { it + name }
        // Removes lines already in the feed; onEvent drops future chat from this name.
        _messages.update { list -> list.filter { it.from != name } }
        postLocal("Blocked $name: their chat is hidden")
    }

    /**
     * Runs the client repeatedly while it stays current. A normal return from run counts as a drop
     * with the reason "Connection closed".
     */
    private suspend fun keepConnected(c: SyncplayClient) {
        var wait = RETRY_MIN_MS
        var status = ConnectionStatus.CONNECTING
        while (scope.isActive && client === c) {
            c.setStatus(status)
            val error = try {
                c.run()
                "Connection closed"
            } catch (e: CancellationException) {
                // Passing cancellation on lets disconnect end this loop.
                throw e
            } catch (e: Exception) {
                // A fatal refusal stops for good: the state is marked disconnected with the
                // message, announced, and client is cleared so isActive returns false.
                if (e is SyncplayException && e.fatal) {
                    Logger.w(TAG, "Refused: ${e.message}")
                    c.setStatus(ConnectionStatus.DISCONNECTED, e.message)
                    publish(c.state.value)
                    _events.tryEmit(SyncplayEvent.Disconnected(e.message))
                    client = null
                    return
                }
                e.message ?: e.toString()
            }
            // Stops if disconnect or connect replaced this client during run.
            if (client !== c) return
            Logger.w(TAG, "Connection to ${server} lost: $error")
            // The status is read before it is set to RECONNECTING. Waits run 1, 2, 4, 8, 16 and
            // then 30 seconds, and go back to 1 second once the connection has reached CONNECTED.
            if (c.state.value.status == ConnectionStatus.CONNECTED) wait = RETRY_MIN_MS
            status = ConnectionStatus.RECONNECTING
            c.setStatus(status, error)
            _events.tryEmit(SyncplayEvent.Disconnected(error))
            delay(wait)
            wait = (wait * 2).coerceAtMost(RETRY_MAX_MS)
        }
    }

    private fun publish(s: RoomState) {
        _room.value = s
        // Reconnecting with no users in the same room keeps the people shown and updates only
        // status and error; any other state replaces the view.
        _roomView.update { shown ->
            if (s.status == ConnectionStatus.RECONNECTING && s.users.isEmpty() && shown.room == s.room) {
                shown.copy(status = s.status, error = s.error)
            } else s
        }
    }

    private fun onEvent(e: SyncplayEvent) {
        // Every event is forwarded before feed lines are derived; me is read from the latest room
        // state.
        _events.tryEmit(e)
        val me = _room.value.username
        when (e) {
            is SyncplayEvent.Chat -> if (showChat && e.from !in _blocked.value) post(FeedMessage(e.from, e.text))
            is SyncplayEvent.Notice -> post(FeedMessage(null, e.text, e.isError))
            is SyncplayEvent.Connected -> postLocal("Connected to $server")
            is SyncplayEvent.Disconnected -> e.reason?.let { postLocal("Disconnected: $it", isError = true) }
            is SyncplayEvent.UserJoined -> if (e.user != me) postLocal("${e.user} joined")
            is SyncplayEvent.UserLeft -> postLocal("${e.user} left")
            is SyncplayEvent.Paused -> postLocal("${e.by ?: "The room"} ${if (e.paused) "paused" else "resumed"}")
            is SyncplayEvent.Seeked -> postLocal("${e.by ?: "The room"} jumped to ${clock(e.position)}")
            is SyncplayEvent.Rewound -> postLocal("Rewound to ${clock(e.position)} to stay in sync with ${e.by ?: "the room"}")
            is SyncplayEvent.OperatorAuth -> when {
                // A failed operator attempt by someone else adds no line.
                e.user == me && e.success -> postLocal("You are an operator of this room")
                e.user == me -> postLocal("Wrong operator password", isError = true)
                e.success -> postLocal("${e.user} is an operator of this room")
                else -> Unit
            }
            is SyncplayEvent.ManagedRoomCreated ->
                postLocal("Made managed room ${e.room}; operator password ${e.password}")
            else -> Unit
        }
    }

    private fun post(m: FeedMessage) {
        // Caps the list at 500, so the 501st line drops the oldest.
        _messages.update { (it + m).takeLast(FEED_MAX) }
        _feed.tryEmit(m)
    }

    private companion object {
        const val TAG = "SyncController"
        const val FEED_MAX = 500
        const val RETRY_MIN_MS = 1_000L
        const val RETRY_MAX_MS = 30_000L

        /**
         * Negative values show as 0:00 and fractions are cut off: 3725.9 gives "1:02:05" and 125
         * gives "2:05".
         */
        fun clock(seconds: Double): String {
            val s = seconds.toLong().coerceAtLeast(0)
            return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
        }
    }
}
