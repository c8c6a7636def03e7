package com.melderia.syncplay

/** Where the room connection stands. */
enum class ConnectionStatus { CONNECTING, RECONNECTING, DISCONNECTED, CONNECTED }

/** One viewer in the room, as the server lists them. */
data class RoomUser(
    val name: String,
    /** Null when the server does not do readiness. */
    val isReady: Boolean? = null,
    val file: String? = null,
    val size: Long = 0L,
    val duration: Double = 0.0,
    /** Operator of a managed room. */
    val isController: Boolean = false,
)

/** The room as this client sees it; also kept while disconnected. */
data class RoomState(
    val status: ConnectionStatus = ConnectionStatus.DISCONNECTED,
    /** "" when in no room. */
    val room: String = "",
    val playlist: List<String> = emptyList(),
    val playlistIndex: Int? = null,
    /** Me. */
    val username: String = "",
    val users: List<RoomUser> = emptyList(),
    val paused: Boolean = true,
    val position: Double = 0.0,
    /** Who set the last pause or seek. */
    val setBy: String? = null,
    val tls: Boolean = false,
    /** The last connection error, shown while reconnecting or disconnected. */
    val error: String? = null,
    val route: Route? = null,
    val yarmiplay: YarmiplayRoom = YarmiplayRoom(),
) {
    /** How this connection reached the server. */
    data class Route(val atHome: Boolean, val dialed: String, val verifiedAs: String?)

    val currentPlaylistFile: String? get() = playlistIndex?.let { playlist.getOrNull(it) }
    val others: List<RoomUser> get() = users.filter { it.name != username }
    val me: RoomUser? get() = users.firstOrNull { it.name == username }

    /** In a managed room without being an operator: the operators lead. */
    val followsOperators: Boolean get() = ManagedRooms.isManaged(room) && me?.isController != true

    val relayFiles: List<RelayFile> get() = yarmiplay.relayFiles
}

/** What the client reports beside the room state. */
sealed class SyncplayEvent {
    object Connected : SyncplayEvent()
    data class Disconnected(val reason: String?) : SyncplayEvent()
    data class Chat(val from: String, val text: String) : SyncplayEvent()
    /** A line for the chat feed: MOTD, server error, who paused or seeked. */
    data class Notice(val text: String, val isError: Boolean = false) : SyncplayEvent()
    data class PlaylistChanged(val files: List<String>, val setBy: String?) : SyncplayEvent()
    data class PlaylistIndexChanged(val index: Int?, val setBy: String?, val resetPosition: Boolean) : SyncplayEvent()
    data class ReadyChanged(val user: String, val isReady: Boolean, val manual: Boolean) : SyncplayEvent()
    data class UserJoined(val user: String) : SyncplayEvent()
    data class UserLeft(val user: String) : SyncplayEvent()
    data class FileChanged(val user: String, val file: String?) : SyncplayEvent()
    data class Paused(val paused: Boolean, val by: String?) : SyncplayEvent()
    data class Seeked(val position: Double, val by: String?) : SyncplayEvent()
    /** This client jumped back (or slowed down) to the room after drifting ahead. */
    data class Rewound(val position: Double, val by: String?) : SyncplayEvent()
    data class OperatorAuth(val user: String, val room: String, val success: Boolean) : SyncplayEvent()
    /** A managed room was made; keep [password] to become its operator again. */
    data class ManagedRoomCreated(val room: String, val password: String) : SyncplayEvent()

    // Yarmiplay extension; a plain Syncplay server never causes these.
    data class SessionStarted(val session: YarmiplaySession) : SyncplayEvent()
    object SessionEnded : SyncplayEvent()
    /** The server asks this device for the bytes of its shared file [fileId] from [offset]. */
    data class UploadRequested(val fileId: String, val offset: Long) : SyncplayEvent()
    data class VoiceJoined(
        val participantId: String, val port: Int?, val usesSyncplayMux: Boolean,
        val token: String, val key: String, val provider: String, val appId: String,
        val lobbyId: String, val lobbySecret: String, val udpPort: Int, val tcpPort: Int,
        val fingerprint: String, val wsPath: String, val maxBitrate: Int, val fec: Boolean,
        val dtx: Boolean, val clockRate: Int, val channels: Int, val ptimeMs: Int,
    ) : SyncplayEvent()
    data class VoiceClosed(val reason: VoiceClosedReason, val message: String?) : SyncplayEvent()
    data class VoicePeersChanged(val peers: List<VoicePeer>) : SyncplayEvent()
    data class VoiceActivity(val participantId: String, val speaking: Boolean) : SyncplayEvent()
}

/** The local player as the client drives it. */
interface PlayerAdapter {
    val isFileLoaded: Boolean
    val duration: Double
    val position: Double
    val isPaused: Boolean
    /** Whether the last seek came from the user (not from [seek]). */
    val userSeeked: Boolean
    fun setPaused(paused: Boolean)
    /** A seek made to follow the room. */
    fun seek(position: Double)
    fun seekAsUser(position: Double)
    fun setSpeed(speed: Double)
}

/** Where and as whom to connect. */
data class SyncplayConfig(
    val host: String,
    val port: Int = 8999,
    val username: String,
    val room: String,
    /** Server password; null or "" for none. */
    val password: String? = null,
    val useTls: Boolean = true,
)
