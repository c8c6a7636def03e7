package com.melderia.syncplay

// Types of the Yarmiplay extension (file relay, session, voice, device approval). Only a server
// that announces "yarmiplay" in its Hello features speaks it; the client sends a plain Syncplay
// server none of it.

/** What the extension adds to the room. */
data class YarmiplayRoom(
    val relayFiles: List<RelayFile> = emptyList(),
    val voice: VoiceDescriptor? = null,
    val voiceAvailable: Boolean = false,
    val voiceDisabledMessage: String? = null,
    val session: Boolean = false,
)

/** A file another viewer offers through the server. */
data class RelayFile(
    val name: String,
    val size: Long,
    val quickHash: String,
    val fileId: String = "",
    val seeders: List<String> = emptyList(),
    /** Set for media still being written (growing or live). */
    val media: GrowingMedia? = null,
)

data class GrowingMedia(
    val contentType: String,
    val growing: Boolean,
    val live: Boolean,
    val length: Long,
)

/** The HTTP side of the extension: base URL and the Authorization header value. */
data class YarmiplaySession(val baseUrl: String, val authorization: String)

object Yarmiplay {
    /** The Hello feature a server announces the extension with. */
    const val FEATURE = "yarmiplay"

    /** The top-level message the extension's requests and answers travel in. */
    const val MESSAGE = "Yarmiplay"

    private val SERVER_ID = Regex("[A-Za-z0-9._-]{1,128}")

    /** A server id usable as a key name: letters, digits, '.', '_' and '-', not "." or "..". */
    fun isValidServerId(id: String): Boolean = SERVER_ID.matches(id) && id != "." && id != ".."
}

/** This device's identity towards servers that approve devices. */
interface DeviceAuth {
    val deviceName: String
    fun publicKey(serverId: String): ByteArray
    fun sign(serverId: String, message: ByteArray): ByteArray
}

data class VoiceDescriptor(
    val version: Int,
    val usesSyncplayMux: Boolean = false,
    val port: Int? = null,
    val fingerprint: String? = null,
    val wsPath: String? = null,
    val transport: String? = null,
)

data class VoicePeer(val participantId: String, val username: String)

enum class VoiceClosedReason { REPLACED, ROOM, FULL, DISABLED, VANILLA, VERSION, ERROR, LEFT, UNKNOWN }

/** Voice packets carried inside the Syncplay connection. */
interface SyncplayVoiceMux {
    fun setOnPacket(listener: ((ByteArray) -> Unit)?)
    fun send(packet: ByteArray)
}

/** Everything a voice engine needs to take its seat. */
data class VoiceMediaParams(
    val host: String,
    val token: String,
    val key: String,
    val provider: String,
    val appId: String,
    val lobbyId: String,
    val lobbySecret: String,
    val udpPort: Int,
    val tcpPort: Int,
    val fingerprint: String,
    val wsPath: String,
    val maxBitrate: Int,
    val fec: Boolean,
    val dtx: Boolean,
    val clockRate: Int,
    val channels: Int,
    val ptimeMs: Int,
    val syncplayPort: Int,
    val secure: Boolean,
    /** Media rides the Syncplay connection (no legacy UDP/TCP fallback). */
    val syncplayMux: Boolean,
    val muxPackets: SyncplayVoiceMux?,
    val forceTcp: Boolean = false,
) {
    val isDiscordLobby: Boolean get() = provider.equals("discord", ignoreCase = true)
    val syncplayMediaOnly: Boolean get() = syncplayMux
}
