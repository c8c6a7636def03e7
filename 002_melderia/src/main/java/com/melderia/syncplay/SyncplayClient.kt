/*
 * Speaks the Syncplay line protocol for one room. run() opens a TCP socket, upgrades it to TLS
 * after a STARTTLS exchange when configured, and hands it to serve(), which sends Hello and reads
 * JSON records until the link ends. Each record goes through handle() under a mutex to per-command
 * handlers that update the RoomState flow, emit events and drive the local player through
 * RoomFollower. A poller reports the user's own pauses and seeks back as State messages. All
 * outgoing messages pass through one unbounded channel drained by a single writer coroutine, and
 * extension messages and binary voice records are used only once the server's Hello announces the
 * extension.
 */
package com.melderia.syncplay

import com.melderia.Logger
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** A connection failure; [fatal] ones (refused, wrong password) are not retried. */
class SyncplayException(message: String, val fatal: Boolean = false) : IOException(message)

/**
 * The Syncplay protocol client: JSON lines over TCP (STARTTLS first when [SyncplayConfig.useTls]).
 * [run] serves one connection; the caller calls it again to reconnect. The room is kept in [state]
 * across connections; the local player, got through [player], follows it.
 */
class SyncplayClient(
    val config: SyncplayConfig,
    private val player: () -> PlayerAdapter?,
    private val confirmPlainText: suspend (host: String, port: Int) -> Boolean,
    private val confirmUntrustedCertificate: suspend (String) -> Boolean,
    private val deviceAuth: DeviceAuth? = null,
    private val follower: RoomFollower = RoomFollower(),
) {
    /**
     * Starts from the configured room and username; onHello may replace both with the server's
     * values, and the state carries over when run() is called again on the same client.
     */
    private val _state = MutableStateFlow(RoomState(room = config.room, username = config.username))
    val state: StateFlow<RoomState> = _state.asStateFlow()
    /**
     * With no replay, tryEmit drops an event when no one collects; once 256 events are waiting for
     * a slow collector, further ones are dropped instead of blocking the reader.
     */
    private val _events = MutableSharedFlow<SyncplayEvent>(extraBufferCapacity = 256)
    val events: SharedFlow<SyncplayEvent> = _events
    /**
     * Set by the extension's "session" message and cleared by endSession() when a connection ends.
     */
    private val _session = MutableStateFlow<YarmiplaySession?>(null)
    val session: StateFlow<YarmiplaySession?> = _session.asStateFlow()

    /**
     * Delegates to the follower, so follow() and this client always read the same settings object.
     */
    var settings: SyncSettings
        get() = follower.settings
        set(value) { follower.settings = value }

    /**
     * Non-null only while serve() runs; send() and the voice mux silently drop anything written
     * while it is null.
     */
    @Volatile private var outbox: Channel<ByteArray>? = null
    /**
     * Holds the current socket (plain, then the TLS one), so close() from another thread can abort
     * a connect, handshake or blocking read.
     */
    @Volatile private var socket: Socket? = null
    /**
     * Serializes handle() and pollPlayer(): follower state and the ignoring counters are only
     * touched by one of them at a time.
     */
    private val lock = Mutex()
    /**
     * Set once the user accepts an unverifiable certificate and never reset, so every later
     * connection of this client uses the pinning trust manager.
     */
    private var trustAll = false
    /** SHA-256 of the certificate accepted by the user; later connections must show the same one. */
    @Volatile private var pinned: ByteArray? = null
    /**
     * Set by each Hello, from whether its features name the extension.
     */
    private var extension = false
    /** The server told this room's voice (the extension's "voice"): voice messages may go to it. */
    @Volatile private var voiceAnnounced = false
    /**
     * True from Hello on: gates the poller and makes a server Error non-fatal, so only errors
     * before login (such as a wrong password) stop retries.
     */
    private var logged = false
    /**
     * The first playlistIndex after connecting is the room's existing state, not a move; see
     * onSet.
     */
    private var firstIndex = true
    /**
     * Syncplay's ignoringOnTheFly counters: clientIgnoring counts local changes sent and not yet
     * echoed back, and while it is nonzero incoming playstates are ignored; serverIgnoring holds
     * the server's counter until it is echoed once.
     */
    private var clientIgnoring = 0
    private var serverIgnoring = 0
    /**
     * Opaque value from the server's ping, sent back unchanged in the next State.
     */
    private var latency: JsonElement? = null
    /**
     * Last measured round trip in seconds; avgRtt smooths it and forwardDelay is the estimated
     * one-way delay added to a playing room's position.
     */
    private var rtt = 0.0
    private var avgRtt = 0.0
    private var forwardDelay = 0.0

    /**
     * The error defaults to the current one, so a status change keeps the last error unless a new
     * one is given; any status other than CONNECTED also clears the user list.
     */
    internal fun setStatus(status: ConnectionStatus, error: String? = _state.value.error) = _state.update {
        it.copy(status = status, error = error, users = if (status == ConnectionStatus.CONNECTED) it.users else emptyList())
    }

    /** Connects, logs in and serves the connection until it ends; throws [SyncplayException]/[IOException]. */
    suspend fun run() {
        // The only retry inside this loop follows a certificate failure the user accepted; after
        // that trustAll is true, so a second handshake failure throws a non-fatal exception.
        while (true) {
            try {
                // Anything other than an SSLHandshakeException from open() or serve() goes
                // straight to the caller.
                return serve(open())
            } catch (e: SSLHandshakeException) {
                // Handshake failures without a CertificateException anywhere in their cause chain
                // are thrown as non-fatal, so the caller may reconnect.
                if (trustAll || !isCertificateProblem(e)) throw SyncplayException("TLS failed: ${e.message}")
                if (!confirmUntrustedCertificate(config.host)) {
                    throw SyncplayException("The server's certificate can't be verified", fatal = true)
                }
                // The loop then opens a fresh connection, whose handshake uses the pinning trust
                // manager from tlsFactory().
                trustAll = true
            }
        }
    }

    /** Ends the connection; [run] then returns. */
    fun close() {
        // Closing makes the blocking read in serve() fail, and its finally block then tears the
        // connection down.
        runCatching { socket?.close() }
    }

    /**
     * The socket is published before connecting so close() can abort it; on any failure the plain
     * socket is closed before the exception is rethrown.
     */
    private suspend fun open(): Pair<Socket, Boolean> = withContext(Dispatchers.IO) {
        val plain = Socket()
        socket = plain
        try {
            handshake(plain)
        } catch (e: Throwable) {
            runCatching { plain.close() }
            throw e
        }
    }

    /** Connects [plain] and sets up TLS on it when asked: the socket to talk on and whether it is TLS. */
    private suspend fun handshake(plain: Socket): Pair<Socket, Boolean> {
        // The read timeout is set on the plain socket before anything is read, so the STARTTLS
        // answer is bounded by it too.
        plain.connect(InetSocketAddress(config.host, config.port), CONNECT_TIMEOUT_MS)
        plain.soTimeout = READ_TIMEOUT_MS
        if (!config.useTls) return plain to false
        // Written straight to the stream, before any outbox exists, and answered through
        // readRawLine so no bytes of the following TLS handshake are buffered away.
        plain.getOutputStream().write(line(obj("TLS", buildJsonObject { put("startTLS", "send") })))
        val answer = Json.parseToJsonElement(readRawLine(plain.getInputStream())).jsonObject
        val tls = answer["TLS"]?.jsonObject?.str("startTLS")
        // The TLS socket is layered over the connected plain one with autoClose true, so closing
        // it also closes the plain socket.
        if (tls == "true") {
            val ssl = tlsFactory().createSocket(plain, config.host, config.port, true) as SSLSocket
            // Host name checking applies only without trustAll; with it, the pinned certificate
            // fingerprint is what tlsFactory checks.
            if (!trustAll) ssl.sslParameters = ssl.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            // Published before startHandshake so close() can interrupt a stalled handshake.
            socket = ssl
            ssl.startHandshake()
            return ssl to true
        }
        // "false", or an old server's Error: no encryption on offer.
        if (!confirmPlainText(config.host, config.port)) {
            // Fatal, so the caller does not retry: the user refused plain text for this server.
            throw SyncplayException("${config.host} offers no encrypted connection", fatal = true)
        }
        return plain to false
    }

    /**
     * Resets per-connection flags, starts the writer and poller, then reads records until the
     * stream ends or fails; it never returns normally.
     */
    private suspend fun serve(opened: Pair<Socket, Boolean>) = coroutineScope {
        val (sock, tls) = opened
        // Unlimited capacity: trySend in send() never fails for lack of room and never suspends
        // the caller.
        val out = Channel<ByteArray>(Channel.UNLIMITED)
        outbox = out
        // These resets make each connection start as a fresh Syncplay login: no messages before
        // Hello, the next playlistIndex taken as the initial one, and no pending ignores.
        logged = false
        firstIndex = true
        clientIgnoring = 0
        serverIgnoring = 0
        _state.update { it.copy(tls = tls) }
        Logger.i("SyncplayClient", "Connected to ${config.host}:${config.port}${if (tls) " over TLS" else " in plain text"}")
        // A single writer on the IO dispatcher writes and flushes each record in the order it was
        // queued.
        val writer = launch(Dispatchers.IO) {
            val stream = sock.getOutputStream()
            for (l in out) {
                stream.write(l)
                stream.flush()
            }
        }
        // Buffered because readRecord reads one byte at a time.
        val reader = BufferedInputStream(sock.getInputStream())
        // Queued before the read loop starts; the writer sends it as its first record.
        sendHello()
        // Ticks every POLL_MS but does nothing until Hello has been answered.
        val poller = launch {
            while (isActive) {
                delay(POLL_MS)
                lock.withLock { if (logged) pollPlayer() }
            }
        }
        try {
            while (true) {
                // A null read means end of stream; a read timeout throws from readRecord and also
                // ends serve().
                val text = withContext(Dispatchers.IO) { readRecord(reader) } ?: throw IOException("Connection closed by the server")
                if (text.isBlank()) continue
                // A line that is not a JSON object throws and ends the connection like any other
                // failure.
                lock.withLock { handle(Json.parseToJsonElement(text).jsonObject) }
            }
        } finally {
            // Order matters: the session ends first, then clearing outbox makes later sends drop,
            // closing the channel ends the writer's loop, and the socket closes last.
            endSession()
            outbox = null
            out.close()
            poller.cancel()
            writer.cancel()
            runCatching { sock.close() }
        }
    }

    // --- What callers send ---

    fun sendChat(text: String) = send(obj("Chat", JsonPrimitive(text)))

    /**
     * manual false marks the automatic readiness sent after Hello; callers default to a manual
     * change.
     */
    fun setReady(ready: Boolean, manual: Boolean = true) = sendSet("ready", buildJsonObject {
        put("isReady", ready)
        put("manuallyInitiated", manual)
    })

    /**
     * With shared playlists off nothing changes, locally or on the server; otherwise the local
     * state changes first and the server's echo confirms it.
     */
    fun setPlaylist(files: List<String>) {
        if (!settings.sharedPlaylists) return
        _state.update { it.copy(playlist = files) }
        sendSet("playlistChange", buildJsonObject { put("files", JsonArray(files.map { JsonPrimitive(it) })) })
    }

    /**
     * Same rule as setPlaylist: no change at all without shared playlists.
     */
    fun setPlaylistIndex(index: Int) {
        if (!settings.sharedPlaylists) return
        _state.update { it.copy(playlistIndex = index) }
        sendSet("playlistIndex", buildJsonObject { put("index", index) })
    }

    /** Plays [fileName] for everyone: its playlist entry, added after the current one if missing. */
    fun playInRoom(fileName: String) {
        // Lets the follower treat the room's resume of this file as this user's own resume.
        follower.startedHere = true
        val s = _state.value
        // An existing entry is matched with Filenames.same; otherwise, e.g. playlist [a, b] at
        // index 0 plus c gives at = 1, [a, c, b] and index 1; with no index, c is appended.
        val i = s.playlist.indexOfFirst { Filenames.same(it, fileName) }
        if (i >= 0) return setPlaylistIndex(i)
        val at = s.playlistIndex?.let { it + 1 }?.coerceAtMost(s.playlist.size) ?: s.playlist.size
        setPlaylist(s.playlist.toMutableList().apply { add(at, fileName) })
        setPlaylistIndex(at)
    }

    /** A new file is being loaded in the player: its opening is nobody's pause or seek. */
    fun fileLoading() = follower.fileLoading()

    /** Tells the room which file this client has open. */
    fun setFile(name: String, duration: Double, size: Long) = sendSet("file", buildJsonObject {
        // Sent as the Syncplay "file" set: name, duration in seconds, size.
        put("name", name)
        put("duration", duration)
        put("size", size)
    })

    /**
     * Clears users and playlist locally, then asks for List; onList fills users from the entry
     * keyed by the new room name.
     */
    fun joinRoom(room: String) {
        _state.update { it.copy(room = room, users = emptyList(), playlist = emptyList(), playlistIndex = null) }
        sendSet("room", buildJsonObject { put("name", room) })
        send(obj("List", JsonNull))
    }

    /** Becomes an operator of the current managed room with its password. */
    fun identifyAsOperator(password: String) = sendSet("controllerAuth", buildJsonObject {
        // Uses the room name as currently stored, so it targets whatever room this client is in.
        put("room", _state.value.room)
        put("password", password)
    })

    /** Makes a managed room named [name]; [SyncplayEvent.ManagedRoomCreated] follows. */
    fun createManagedRoom(name: String, password: String = ManagedRooms.newPassword()) =
        sendSet("controllerAuth", buildJsonObject {
            // Sends the label, so a full "+name:HASH" is reduced to its name; the server answers
            // with newControlledRoom.
            put("room", ManagedRooms.label(name))
            put("password", password)
        })

    // Extension members: a plain Syncplay server drops the connection on messages it does not
    // know, so nothing is sent unless the server announced the extension.
    fun joinVoice(version: Int, usesSyncplayMux: Boolean) = sendVoice("voiceJoin", buildJsonObject {
        // Like the other voice senders, goes through sendVoice and is dropped until the extension
        // and its voice are announced.
        put("version", version)
        put("usesSyncplayMux", usesSyncplayMux)
    })
    fun leaveVoice() = sendVoice("voiceLeave", JsonObject(emptyMap()))
    fun sendVoiceActivity(speaking: Boolean) = sendVoice("voiceActivity", buildJsonObject { put("speaking", speaking) })
    /**
     * Null unless this connection announced both the extension and its voice.
     */
    fun voiceMux(): SyncplayVoiceMux? = mux.takeIf { extension && voiceAnnounced }

    private fun sendVoice(key: String, body: JsonObject) {
        // Both flags are reset by each Hello, so voice messages never reach a server before it
        // announces voice again.
        if (extension && voiceAnnounced) send(obj("Yarmiplay", buildJsonObject { put(key, body) }))
    }

    /** Voice packets on this connection: [MUX_RECORD], a 2-byte big-endian length, the packet. */
    private val mux = object : SyncplayVoiceMux {
        // Volatile because it is set by callers and read by the reader thread in readRecord.
        @Volatile var listener: ((ByteArray) -> Unit)? = null
        override fun setOnPacket(listener: ((ByteArray) -> Unit)?) { this.listener = listener }
        override fun send(packet: ByteArray) {
            // The length takes two bytes, so packets over 65535 bytes are dropped; a 300-byte
            // packet gets the header 1E 01 2C.
            if (packet.size > 0xFFFF || !extension || !voiceAnnounced) return
            outbox?.trySend(byteArrayOf(MUX_RECORD.toByte(), (packet.size shr 8).toByte(), packet.size.toByte()) + packet)
        }
    }

    /** Offers [files] of this device to the room through the server (the extension's relay). */
    fun shareFiles(files: List<RelayFile>) {
        // Needs both the extension and a live session; otherwise nothing is sent.
        if (!extension || _session.value == null) return
        send(obj(Yarmiplay.MESSAGE, buildJsonObject {
            putJsonObject("share") { put("files", JsonArray(files.map(::relayJson))) }
        }))
    }

    // --- Incoming ---

    private fun handle(msg: JsonObject) {
        // Keys are handled in message order; the extension key is ignored unless Hello announced
        // it, and each of its entries goes to both onExtension and onYarmiplay, which act on
        // different keys.
        for ((command, body) in msg) when (command) {
            "Hello" -> onHello(body.jsonObject)
            "Set" -> body.jsonObject.forEach { (key, value) -> onSet(key, value) }
            "List" -> onList(body.jsonObject)
            "State" -> onState(body.jsonObject)
            "Chat" -> body.jsonObject.let { emit(SyncplayEvent.Chat(it.str("username").orEmpty(), it.str("message").orEmpty())) }
            "Error" -> throw SyncplayException(body.jsonObject.str("message") ?: "Server error", fatal = !logged)
            Yarmiplay.MESSAGE -> if (extension) (body as? JsonObject)?.forEach { (key, value) -> onExtension(key, value); onYarmiplay(key, value) }
        }
    }

    /** Signs the server's challenge with this device's key for the server, so the host can approve it. */
    private fun sendDevice(feature: JsonObject) {
        // Silently skipped without device keys, a serverId that passes isValidServerId, or a
        // challenge.
        val auth = deviceAuth ?: return
        val serverId = feature.str("serverId")?.takeIf(Yarmiplay::isValidServerId) ?: return
        val challenge = feature.str("challenge") ?: return
        // The signed bytes are the serverId, a newline and the challenge, and the key used depends
        // on the serverId.
        val signature = auth.sign(serverId, "$serverId\n$challenge".toByteArray())
        send(obj(Yarmiplay.MESSAGE, buildJsonObject {
            putJsonObject("device") {
                // Falls back to the login name when the device has no name.
                put("name", auth.deviceName.ifEmpty { config.username })
                put("publicKey", Base64.getEncoder().encodeToString(auth.publicKey(serverId)))
                put("signature", Base64.getEncoder().encodeToString(signature))
            }
        }))
    }

    private fun onExtension(key: String, v: JsonElement) {
        val o = v as? JsonObject
        when (key) {
            "approval" -> o?.str("message")?.let { emit(SyncplayEvent.Notice(it, isError = o.str("state") == "refused")) }
            "session" -> {
                // A session needs a baseUrl; an absent authorization becomes empty.
                val session = YarmiplaySession(o?.str("baseUrl") ?: return, o.str("authorization").orEmpty())
                _session.value = session
                _state.update { it.copy(yarmiplay = it.yarmiplay.copy(session = true)) }
                emit(SyncplayEvent.SessionStarted(session))
            }
            "relayFiles" -> {
                // Replaces the whole list; entries that are not objects or lack a name are
                // dropped.
                val files = (v as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let(::relayFile) }.orEmpty()
                _state.update { it.copy(yarmiplay = it.yarmiplay.copy(relayFiles = files)) }
            }
            "upload" -> {
                val id = o?.str("fileId") ?: return
                // A missing or non-numeric offset means from the start.
                emit(SyncplayEvent.UploadRequested(id, (o["offset"] as? JsonPrimitive)?.longOrNull ?: 0L))
            }
        }
    }

    private fun endSession() {
        // Returns early without a session, so SessionEnded is emitted once per session.
        if (_session.value == null) return
        _session.value = null
        _state.update { it.copy(yarmiplay = YarmiplayRoom()) }
        emit(SyncplayEvent.SessionEnded)
    }

    private fun onHello(hello: JsonObject) {
        // Missing features behave like an empty set: no extension, and readiness still requested
        // below.
        val features = (hello["features"] as? JsonObject) ?: JsonObject(emptyMap())
        extension = features[Yarmiplay.FEATURE] != null
        // Voice stays off until this connection's server sends a "voice" message.
        voiceAnnounced = false
        (features[Yarmiplay.FEATURE] as? JsonObject)?.let(::sendDevice)
        // Clears the previous connection's voice details and error and marks the room connected
        // under the names the server chose.
        _state.update {
            it.copy(
                yarmiplay = it.yarmiplay.copy(voice = null, voiceAvailable = false, voiceDisabledMessage = null),
                status = ConnectionStatus.CONNECTED,
                error = null,
                username = hello.str("username") ?: it.username,
                room = (hello["room"] as? JsonObject)?.str("name") ?: it.room,
            )
        }
        logged = true
        // From here on, player changes are the user's to tell the room.
        player()?.takeIf { it.isFileLoaded }?.let { follower.remember(it.position, it.isPaused) }
        emit(SyncplayEvent.Connected)
        hello.str("motd")?.takeIf { it.isNotBlank() }?.let { emit(SyncplayEvent.Notice(it)) }
        // Asks for the user list, which onList then stores.
        send(obj("List", JsonNull))
        // Readiness is sent unless the server says false; a missing or non-boolean value still
        // sends it, because the helper turns non-primitives into null.
        if (features["readiness"]?.jsonPrimitive?.booleanOrNull != false) setReady(settings.readyAtStart, manual = false)
    }

    private fun onSet(key: String, v: JsonElement) {
        // Set values that are not objects are ignored.
        val o = v as? JsonObject ?: return
        when (key) {
            "room" -> o.str("name")?.let { name -> _state.update { it.copy(room = name) } }
            "user" -> o.forEach { (name, info) -> onUser(name, info.jsonObject) }
            "ready" -> {
                val user = o.str("username") ?: return
                // A null readiness is stored as is but emits no event.
                val ready = o["isReady"]?.jsonPrimitive?.booleanOrNull
                updateUser(user) { it.copy(isReady = ready) }
                // A missing manuallyInitiated counts as manual.
                if (ready != null) emit(SyncplayEvent.ReadyChanged(user, ready, o.bool("manuallyInitiated") ?: true))
            }
            "playlistChange" -> {
                // Non-string entries are dropped from the playlist.
                val files = o["files"]?.jsonArray?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
                _state.update { it.copy(playlist = files) }
                emit(SyncplayEvent.PlaylistChanged(files, o.str("user")))
            }
            "playlistIndex" -> {
                val index = (o["index"] as? JsonPrimitive)?.intOrNull
                // Every index after the first one of a connection marks a move: the follower then
                // treats the next loaded file as the room's new entry, started by the user named
                // here.
                val reset = !firstIndex
                firstIndex = false
                if (reset) follower.indexChanged = true
                if (reset) follower.startedBy = o.str("user")
                _state.update { it.copy(playlistIndex = index) }
                emit(SyncplayEvent.PlaylistIndexChanged(index, o.str("user"), reset))
            }
            "controllerAuth" -> {
                val user = o.str("user").orEmpty()
                // Only an explicit true marks the user as an operator; failures are still
                // reported.
                val success = o.bool("success") == true
                if (success) updateUser(user) { it.copy(isController = true) }
                emit(SyncplayEvent.OperatorAuth(user, o.str("room").orEmpty(), success))
            }
            "newControlledRoom" -> {
                // Needs both the room name and its password; this client then joins the room and
                // identifies with that password.
                val room = o.str("roomName") ?: return
                val password = o.str("password") ?: return
                emit(SyncplayEvent.ManagedRoomCreated(room, password))
                joinRoom(room)
                identifyAsOperator(password)
            }
        }
    }

    /** The extension's voice messages (see README: "Voice chat"). */
    private fun onYarmiplay(key: String, v: JsonElement) {
        val o = v as? JsonObject
        when (key) {
            "voice" -> if (o != null) {
                // Any voice object enables this connection's voice messages, including
                // voiceJoined, which is ignored before this.
                voiceAnnounced = true
                // A descriptor needs a version, and voice counts as available only with the flag
                // set and a descriptor.
                val voice = o.int("version")?.let {
                    VoiceDescriptor(it, o.bool("usesSyncplayMux") == true, o.int("port"), o.str("fingerprint"), o.str("wsPath"), o.str("transport"))
                }
                val available = o.bool("available") == true && voice != null
                _state.update { it.copy(yarmiplay = it.yarmiplay.copy(voice = voice, voiceAvailable = available, voiceDisabledMessage = o.str("disabledMessage"))) }
            }
            "voiceJoined" -> if (o != null && voiceAnnounced) emit(SyncplayEvent.VoiceJoined(
                participantId = o.str("participantId").orEmpty(), port = o.int("port"), usesSyncplayMux = o.bool("usesSyncplayMux") == true,
                token = o.str("token").orEmpty(), key = o.str("key").orEmpty(), provider = o.str("provider").orEmpty(),
                appId = o.str("appId").orEmpty(), lobbyId = o.str("lobbyId").orEmpty(), lobbySecret = o.str("lobbySecret").orEmpty(),
                udpPort = o.int("udpPort") ?: 0, tcpPort = o.int("tcpPort") ?: 0, fingerprint = o.str("fingerprint").orEmpty(),
                wsPath = o.str("wsPath").orEmpty(), maxBitrate = o.int("maxBitrate") ?: 0, fec = o.bool("fec") ?: true,
                dtx = o.bool("dtx") ?: false, clockRate = o.int("clockRate") ?: 48000, channels = o.int("channels") ?: 1,
                ptimeMs = o.int("ptimeMs") ?: 20,
            ))
            "voiceClosed" -> if (o != null) {
                // Reasons match enum names ignoring case; anything else becomes UNKNOWN.
                val reason = VoiceClosedReason.entries.firstOrNull { it.name.equals(o.str("reason"), ignoreCase = true) }
                emit(SyncplayEvent.VoiceClosed(reason ?: VoiceClosedReason.UNKNOWN, o.str("message")))
            }
            "voicePeers" -> emit(SyncplayEvent.VoicePeersChanged((v as? JsonArray).orEmpty().mapNotNull { p ->
                val peer = p as? JsonObject ?: return@mapNotNull null
                // Peers without a participantId are skipped; a missing username becomes empty.
                VoicePeer(peer.str("participantId") ?: return@mapNotNull null, peer.str("username").orEmpty())
            }))
            "voiceActivity" -> if (o != null) emit(SyncplayEvent.VoiceActivity(o.str("participantId").orEmpty(), o.bool("speaking") == true))
        }
    }

    private fun onUser(name: String, info: JsonObject) {
        // The cases are tried in order: a leave or a move to another room removes a known user, an
        // unknown name is added, and otherwise a file report updates the user.
        val room = (info["room"] as? JsonObject)?.str("name")
        val event = info["event"] as? JsonObject
        val mine = _state.value.room
        val file = info["file"] as? JsonObject
        when {
            event?.containsKey("left") == true || (room != null && room != mine) -> {
                // UserLeft is emitted only for users already in the list.
                if (_state.value.users.any { it.name == name }) {
                    _state.update { s -> s.copy(users = s.users.filter { it.name != name }) }
                    emit(SyncplayEvent.UserLeft(name))
                }
            }
            _state.value.users.none { it.name == name } -> {
                // A new user starts with unknown readiness and no operator role until a ready set
                // or List says otherwise.
                _state.update { s -> s.copy(users = s.users + user(name, file, null, false)) }
                emit(SyncplayEvent.UserJoined(name))
            }
            file != null -> {
                // Rebuilds the user from the new file, keeping readiness and operator role.
                updateUser(name) { user(name, file, it.isReady, it.isController) }
                emit(SyncplayEvent.FileChanged(name, file.str("name")))
            }
        }
    }

    private fun onList(list: JsonObject) {
        // Only the current room's entry is read; it replaces the whole user list, and a missing
        // entry empties it.
        val users = (list[_state.value.room] as? JsonObject)?.map { (name, v) ->
            val o = v.jsonObject
            user(name, o["file"] as? JsonObject, o["isReady"]?.jsonPrimitive?.booleanOrNull, o.bool("controller") == true)
        }.orEmpty()
        _state.update { it.copy(users = users) }
    }

    private fun onState(state: JsonObject) {
        (state["ignoringOnTheFly"] as? JsonObject)?.let { ignore ->
            val server = (ignore["server"] as? JsonPrimitive)?.intOrNull
            val client = (ignore["client"] as? JsonPrimitive)?.intOrNull
            // A server counter is kept to echo once and clears the local one; the local one clears
            // only when the server echoes the same value.
            if (server != null) {
                serverIgnoring = server
                clientIgnoring = 0
            } else if (client != null && client == clientIgnoring) {
                clientIgnoring = 0
            }
        }
        (state["ping"] as? JsonObject)?.let { ping ->
            latency = ping["latencyCalculation"]
            val sent = (ping["clientLatencyCalculation"] as? JsonPrimitive)?.doubleOrNull
            val senderRtt = (ping["serverRtt"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
            // Delay is measured only when the server echoed this client's timestamp.
            if (sent != null) measure(sent, senderRtt)
        }
        val play = state["playstate"] as? JsonObject
        val position = play?.num("position")
        val paused = play?.bool("paused")
        // The room's playstate applies only when complete and when no local change is still
        // waiting for its echo.
        if (play != null && position != null && paused != null && clientIgnoring == 0) {
            val setBy = play.str("setBy")
            _state.update { it.copy(position = position, paused = paused, setBy = setBy) }
            // The follower moves the player to the room's state, using forwardDelay as the message
            // age, and its actions become events.
            player()?.let { p ->
                follower.follow(p, position, paused, play.bool("doSeek") == true, setBy, _state.value.username, forwardDelay)
                    .forEach(::emit)
            }
        }
        // Every State is answered with one, which carries the ping echo and ignore counters even
        // without a playstate.
        sendState(stateChange = false, doSeek = false)
    }

    /** Looks for the user's own pause or seek and tells the room at once. */
    private fun pollPlayer() {
        val p = player() ?: return
        // Nothing is sent unless the follower sees a user pause or seek since the last poll.
        val change = follower.localChange(p) ?: return
        var paused = change.paused
        val room = _state.value
        // Unpausing a paused room is gated: e.g. with IfOthersReady, this user not ready and
        // another viewer not ready, the player is paused again and only readiness is sent.
        if (change.pauseChanged && !paused && room.paused) {
            val allowed = RoomFollower.mayUnpause(room, settings.unpauseMode)
            if (room.me?.isReady == false) setReady(true)
            if (!allowed) {
                p.setPaused(true)
                // Remembered so the forced pause is not later reported as the user's.
                follower.remember(p.position, true)
                paused = true
                emit(SyncplayEvent.Notice("You're ready; waiting for the others"))
                // A seek made together with the refused unpause is still sent, with paused true.
                if (!change.seeked) return
            }
        }
        // The room is shown as set by this user before the server echoes it.
        _state.update { it.copy(paused = paused, position = change.position, setBy = it.username) }
        sendState(stateChange = true, doSeek = change.seeked, position = change.position, paused = paused)
    }

    private fun sendState(stateChange: Boolean, doSeek: Boolean, position: Double? = null, paused: Boolean? = null) {
        // Position and paused default to the player's, when a file is loaded.
        val p = player()?.takeIf { it.isFileLoaded }
        val pos = position ?: p?.position
        val isPaused = paused ?: p?.isPaused
        val body = buildJsonObject {
            // The counter is raised only after this block, so a new local change still carries its
            // playstate.
            if (pos != null && isPaused != null && (clientIgnoring == 0 || serverIgnoring != 0)) putJsonObject("playstate") {
                put("position", pos)
                put("paused", isPaused)
                if (doSeek) put("doSeek", true)
            }
            putJsonObject("ping") {
                latency?.let { put("latencyCalculation", it) }
                put("clientLatencyCalculation", now())
                put("clientRtt", rtt)
            }
            // Each local change raises the counter, which stays in every State until onState sees
            // it echoed.
            if (stateChange) clientIgnoring++
            if (serverIgnoring != 0 || clientIgnoring != 0) putJsonObject("ignoringOnTheFly") {
                if (serverIgnoring != 0) put("server", serverIgnoring)
                if (clientIgnoring != 0) put("client", clientIgnoring)
            }
            // The server's counter is echoed once and then cleared.
            serverIgnoring = 0
        }
        send(obj("State", body))
    }

    /** Round trip and one-way delay, as Syncplay's ping service works them out. */
    private fun measure(sent: Double, senderRtt: Double) {
        // Seconds since the echoed timestamp; a negative value skips smoothing, but rtt is still
        // stored and sent.
        rtt = now() - sent
        if (rtt < 0 || senderRtt < 0) return
        // Weighted average: avgRtt 0.2 and rtt 0.3 give 0.2*0.85 + 0.3*0.15 = 0.215.
        avgRtt = if (avgRtt == 0.0) rtt else avgRtt * PING_WEIGHT + rtt * (1 - PING_WEIGHT)
        // With avgRtt 0.215, rtt 0.3 and senderRtt 0.1, forwardDelay = 0.1075 + 0.2 = 0.3075
        // seconds.
        forwardDelay = if (senderRtt < rtt) avgRtt / 2 + (rtt - senderRtt) else avgRtt / 2
    }

    private fun sendHello() {
        send(obj("Hello", buildJsonObject {
            put("username", config.username)
            // The password is sent as lowercase hex MD5 and left out when null or empty.
            config.password?.takeIf { it.isNotEmpty() }?.let { put("password", md5(it)) }
            putJsonObject("room") { put("name", _state.value.room) }
            put("version", "1.2.255")
            put("realversion", PROTOCOL_VERSION)
            putJsonObject("features") {
                // The shared-playlist feature follows the settings at connect time.
                put("sharedPlaylists", settings.sharedPlaylists)
                put("chat", true)
                put("readiness", true)
                put("managedRooms", true)
                put("featureList", true)
            }
        }))
    }

    // --- Helpers ---

    private fun emit(event: SyncplayEvent) {
        // Never suspends: an event that cannot be buffered is lost.
        _events.tryEmit(event)
    }

    private fun send(message: JsonObject) {
        // Dropped when no connection is being served.
        outbox?.trySend(line(message))
    }

    /** The next text line; voice records met on the way (extension only) go to the mux's listener. */
    private fun readRecord(input: InputStream): String? {
        val bytes = java.io.ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            // A record separator starts a voice record only at the start of a line and only with
            // the extension; otherwise it is kept as text.
            if (b == MUX_RECORD && bytes.size() == 0 && extension) {
                val hi = input.read()
                val lo = input.read()
                if (hi < 0 || lo < 0) return null
                val packet = input.readNBytes((hi shl 8) or lo)
                // A record cut short by end of stream is treated as end of stream.
                if (packet.size < ((hi shl 8) or lo)) return null
                mux.listener?.invoke(packet)
                continue
            }
            // Syncplay ends lines with CRLF; the carriage return is dropped.
            if (b == '\n'.code) return bytes.toString(Charsets.UTF_8).trimEnd('\r')
            bytes.write(b)
        }
    }

    private fun sendSet(key: String, value: JsonElement) = send(obj("Set", buildJsonObject { put(key, value) }))

    /**
     * Users not in the list are left unchanged and none is added.
     */
    private fun updateUser(name: String, change: (RoomUser) -> RoomUser) =
        _state.update { s -> s.copy(users = s.users.map { if (it.name == name) change(it) else it }) }

    /**
     * Size and duration default to zero and the file to null when no file object is given.
     */
    private fun user(name: String, file: JsonObject?, ready: Boolean?, controller: Boolean) = RoomUser(
        name = name,
        isReady = ready,
        file = file?.str("name"),
        size = (file?.get("size") as? JsonPrimitive)?.longOrNull ?: 0L,
        duration = file?.num("duration") ?: 0.0,
        isController = controller,
    )

    private fun tlsFactory(): SSLSocketFactory {
        // Without trustAll the platform's default verification applies.
        if (!trustAll) return SSLSocketFactory.getDefault() as SSLSocketFactory
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            // Records the SHA-256 of the leaf certificate on first use and rejects any other leaf
            // on later handshakes of this client.
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                val leaf = MessageDigest.getInstance("SHA-256")
                    .digest((chain.firstOrNull() ?: throw CertificateException("No server certificate")).encoded)
                val pin = pinned
                if (pin == null) pinned = leaf
                else if (!MessageDigest.isEqual(pin, leaf)) throw CertificateException("The server's certificate has changed")
            }
            // Lists no issuers, since trust here rests on the pinned fingerprint.
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        return SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }.socketFactory
    }

    /**
     * Checks the whole cause chain, since the certificate error may be wrapped.
     */
    private fun isCertificateProblem(e: Throwable): Boolean =
        generateSequence(e) { it.cause }.any { it is CertificateException }

    companion object {
        const val PROTOCOL_VERSION = "1.6.9"
        private const val CONNECT_TIMEOUT_MS = 10_000
        // The server sends its state every second; silence this long means the link is gone.
        private const val READ_TIMEOUT_MS = 15_000
        private const val POLL_MS = 100L
        /**
         * Weight of the previous average in measure().
         */
        private const val PING_WEIGHT = 0.85
        /** Starts a voice record on the connection (ASCII record separator). */
        private const val MUX_RECORD = 0x1E

        /**
         * Wall-clock seconds, the same unit the server echoes back in clientLatencyCalculation.
         */
        private fun now() = System.currentTimeMillis() / 1000.0
        private fun obj(key: String, value: JsonElement) = JsonObject(mapOf(key to value))
        /**
         * Serializes the object as one line ended by CRLF.
         */
        private fun line(message: JsonObject) = "$message\r\n".toByteArray(Charsets.UTF_8)
        private fun md5(text: String) =
            MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        /** One line read byte by byte, so nothing past it (the TLS handshake) is consumed. */
        private fun readRawLine(input: InputStream): String {
            val bytes = java.io.ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) throw IOException("Connection closed by the server")
                // Trims whitespace at both ends before parsing.
                if (b == '\n'.code) return bytes.toString(Charsets.UTF_8).trim()
                bytes.write(b)
            }
        }

        /**
         * Mirrors relayFile: the media object is included only when present.
         */
        private fun relayJson(f: RelayFile) = buildJsonObject {
            put("name", f.name)
            put("size", f.size)
            put("quickHash", f.quickHash)
            f.media?.let { m ->
                putJsonObject("media") {
                    put("contentType", m.contentType)
                    put("growing", m.growing)
                    put("live", m.live)
                    put("length", m.length)
                }
            }
        }

        /**
         * Returns null without a name; every other field falls back to an empty or zero value.
         */
        private fun relayFile(o: JsonObject): RelayFile? = RelayFile(
            name = o.str("name") ?: return null,
            size = (o["size"] as? JsonPrimitive)?.longOrNull ?: 0L,
            quickHash = o.str("quickHash").orEmpty(),
            fileId = o.str("fileId").orEmpty(),
            seeders = (o["seeders"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty(),
            media = (o["media"] as? JsonObject)?.let { m ->
                GrowingMedia(m.str("contentType").orEmpty(), m.bool("growing") == true, m.bool("live") == true,
                    (m["length"] as? JsonPrimitive)?.longOrNull ?: 0L)
            },
        )

        private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
        private fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull
        private fun JsonObject.num(key: String) = (this[key] as? JsonPrimitive)?.doubleOrNull
        private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
        /**
         * Non-primitives become a JSON null primitive, so booleanOrNull yields null instead of
         * throwing.
         */
        private val JsonElement.jsonPrimitive get() = this as? JsonPrimitive ?: JsonPrimitive(null as String?)
    }
}
