/*
 * Persists the app's settings in one DataStore preferences file and turns each snapshot back into
 * an `AppSettings` value. `read` looks up every key and, when a key is absent or its JSON will not
 * decode, falls back to the matching field of a default `AppSettings`, `PlaybackPrefs` or
 * `SyncSettings`. Each save method runs its writes inside a single `dataStore.edit` block.
 * Read-modify-write updates (mappings, peer prefs, rooms, playlists) decode the current value and
 * write the new one within that same block. Lists and maps are stored as JSON strings through the
 * shared `json` instance. Seek positions and room passwords live under per-item keys with a fixed
 * prefix, and the code finds them by scanning every stored key.
 */
package com.melderia.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.melderia.media.anilist.AniListAccount
import com.melderia.media.anilist.AniListQueued
import com.melderia.media.jellyfin.JellyfinSession
import com.melderia.media.mal.MalAccount
import com.melderia.media.mal.MalMapping
import com.melderia.media.mal.MalQueued
import com.melderia.media.plex.PlexSession
import com.melderia.media.subtitles.OpenSubtitlesAccount
import com.melderia.network.NetworkLocation
import com.melderia.player.SubtitleStyleOverride
import com.melderia.sync.TrustedDomains
import com.melderia.syncplay.SyncSettings
import com.melderia.syncplay.UnpauseMode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Default scale for the TV player. */
const val DEFAULT_TV_PLAYER_SCALE: Float = 0.85f

/**
 * The default name for a saved playlist: [today], followed by the file name of the
 * first non-blank entry (at most 48 characters) when there is one.
 *
 * [today] and [entries] are parameters so the function stays pure and testable.
 */
fun defaultSavedPlaylistName(
    entries: List<String>,
    today: String = LocalDate.now().toString(),
): String {
    val firstName =
        entries.asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { it.substringAfterLast('/').substringAfterLast('\\') }
            .firstOrNull()
            ?.take(48)
    // `firstName` is null only when the list is empty or every entry is blank. In that case the
    // name is just the date, with no separator.
    return if (firstName != null) "$today · $firstName" else today
}

/** Formats a saved playlist's creation time as `yyyy-MM-dd`, or blank when unknown. */
fun formatSavedPlaylistDate(createdAt: Long): String =
    if (createdAt <= 0L) "" else runCatching {
        // `ofEpochMilli` throws for values outside `Instant`'s range, and `runCatching` turns that
        // into a blank string. The day comes from the device's current time zone, so the same
        // timestamp can show a different date on another device.
        Instant.ofEpochMilli(createdAt).atZone(ZoneId.systemDefault()).toLocalDate().toString()
    }.getOrElse { "" }

// Serializers for the settings stored as JSON.
internal val malMappingsSerializer: KSerializer<Map<String, MalMapping>> =
    MapSerializer(String.serializer(), MalMapping.serializer())

/**
 * Both queues are stored as JSON arrays under a single key each and are rewritten whole on every
 * save.
 */
internal val malQueueSerializer: KSerializer<List<MalQueued>> =
    ListSerializer(MalQueued.serializer())

internal val anilistQueueSerializer: KSerializer<List<AniListQueued>> =
    ListSerializer(AniListQueued.serializer())

/**
 * Peer prefs are keyed by username. `saveVoicePeerPref` merges one entry into this map.
 */
internal val voicePeerPrefsSerializer: KSerializer<Map<String, VoicePeerPrefs>> =
    MapSerializer(String.serializer(), VoicePeerPrefs.serializer())

/**
 * The app's settings in a DataStore preferences file. [read] turns one snapshot into
 * [AppSettings]; each save method writes its keys in one edit through the editors beside this
 * file. [tv] picks the TV defaults (no picture-in-picture, no staying connected minimized).
 */
class SettingsStore(private val dataStore: DataStore<Preferences>, private val tv: Boolean) {

    // Both flows are built once per store from the same `dataStore.data` and are given this store.
    // `AppSettingsFlow` and `SavedPlaylistsFlow` decide what they emit.
    val settings: Flow<AppSettings> = AppSettingsFlow(dataStore.data, this)
    val savedPlaylists: Flow<List<SavedPlaylist>> = SavedPlaylistsFlow(dataStore.data, this)

    // Suspends until DataStore delivers its first snapshot, then converts it with `read`. Later
    // changes are not seen.
    suspend fun current(): AppSettings = read(dataStore.data.first())

    // This is a pure conversion that never writes. Every field is either the stored value or a
    // default, so an empty `Preferences` gives the defaults, with the TV adjustments below
    // applied.
    fun read(p: Preferences): AppSettings {
        val d = AppSettings()
        // On TV (`tv == true`), picture-in-picture and staying connected while minimized default
        // to false. A stored value still wins.
        val pb = PlaybackPrefs(pictureInPicture = !tv, stayConnectedMinimized = !tv)
        val sync = SyncSettings()
        // The noise mode is read first because two other defaults depend on it. With no stored
        // flags, noise suppression is on unless the mode is OFF, and AI suppression is on only for
        // AI. So a stored mode of AI with no flags gives both true. An unknown stored name falls
        // back to the default mode.
        val noise = enumOr(p[Keys.voiceNoiseMode], d.voiceNoiseMode)
        // Three kinds of field have no fallback: the MAL, AniList and OpenSubtitles accounts are
        // null when absent or undecodable. The subtitle override falls back to OFF. Ignored-name
        // maps come from `ignoredNames`. `localFolders` is stored as one newline-joined string and
        // blank lines are dropped. AniList mappings reuse the MAL mapping serializer under their
        // own key.
        return AppSettings(
            syncplay = SyncplayProfile(
                host = p[Keys.host] ?: d.syncplay.host,
                port = p[Keys.port] ?: d.syncplay.port,
                username = p[Keys.username] ?: d.syncplay.username,
                room = p[Keys.room] ?: d.syncplay.room,
                password = p[Keys.password] ?: d.syncplay.password,
                useTls = p[Keys.tls] ?: d.syncplay.useTls,
            ),
            autoConnect = p[Keys.autoConnect] ?: d.autoConnect,
            sync = SyncSettings(
                rewindOnDesync = p[Keys.rewind] ?: sync.rewindOnDesync,
                slowOnDesync = p[Keys.slowdown] ?: sync.slowOnDesync,
                unpauseMode = enumOr(p[Keys.unpause], sync.unpauseMode),
                readyAtStart = p[Keys.readyAtStart] ?: sync.readyAtStart,
                sharedPlaylists = p[Keys.sharedPlaylists] ?: sync.sharedPlaylists,
                loopPlaylist = p[Keys.loopPlaylist] ?: sync.loopPlaylist,
                loopSingleFile = p[Keys.loopSingleFile] ?: sync.loopSingleFile,
            ),
            autoReadyOnLoad = p[Keys.autoReady] ?: d.autoReadyOnLoad,
            playback = PlaybackPrefs(
                hardwareDecoding = p[Keys.hwdec] ?: pb.hardwareDecoding,
                hdmiPassthrough = p[Keys.hdmiPassthrough] ?: pb.hdmiPassthrough,
                audioLanguages = p[Keys.alang] ?: pb.audioLanguages,
                subtitleLanguages = p[Keys.slang] ?: pb.subtitleLanguages,
                seekStepSeconds = p[Keys.seekStep] ?: pb.seekStepSeconds,
                controlsHideSeconds = p[Keys.controlsHide] ?: pb.controlsHideSeconds,
                tvPlayerScale = p[Keys.tvPlayerScale] ?: pb.tvPlayerScale,
                pictureInPicture = p[Keys.pip] ?: pb.pictureInPicture,
                stayConnectedMinimized = p[Keys.stayConnectedMinimized] ?: pb.stayConnectedMinimized,
                autoSkipAlone = p[Keys.autoSkipAlone] ?: pb.autoSkipAlone,
                showSkipButton = p[Keys.skipButton] ?: pb.showSkipButton,
                detectSkips = p[Keys.detectSkips] ?: pb.detectSkips,
                detectOnAnyNetwork = p[Keys.detectAnyNetwork] ?: pb.detectOnAnyNetwork,
                subtitleScale = p[Keys.subScale] ?: pb.subtitleScale,
                lowEndPerformance = p[Keys.lowEndPerformance] ?: pb.lowEndPerformance,
                showPlaybackStats = p[Keys.showPlaybackStats] ?: pb.showPlaybackStats,
                onlineSubtitlesSearch = p[Keys.onlineSubtitlesSearch] ?: pb.onlineSubtitlesSearch,
                onlineSubtitlesLanguage = p[Keys.onlineSubtitlesLanguage] ?: pb.onlineSubtitlesLanguage,
                debugMode = p[Keys.debugMode] ?: pb.debugMode,
                subtitleOverride = enumOr(p[Keys.subOverride], SubtitleStyleOverride.OFF),
            ),
            jellyfinServers = p.decode(Keys.jellyfinServers, ListSerializer(JellyfinSession.serializer())) ?: d.jellyfinServers,
            lastJellyfinUrl = p[Keys.jfLastUrl] ?: d.lastJellyfinUrl,
            plexServers = p.decode(Keys.plexServers, ListSerializer(PlexSession.serializer())) ?: d.plexServers,
            preferredServer = p[Keys.preferredServer] ?: d.preferredServer,
            reportPlayback = p[Keys.reportPlayback] ?: d.reportPlayback,
            localFolders = p[Keys.localFolders]?.lines()?.filter { it.isNotBlank() } ?: d.localFolders,
            // Absent means never edited: the defaults. A stored empty string is an emptied list.
            trustedDomains = p[Keys.trustedDomains]?.lines()?.filter { it.isNotBlank() } ?: TrustedDomains.DEFAULT,
            onlySwitchToTrustedDomains = p[Keys.onlyTrusted] ?: d.onlySwitchToTrustedDomains,
            autosavePlaylists = p[Keys.autosavePlaylists] ?: d.autosavePlaylists,
            checkForUpdates = p[Keys.checkForUpdates] ?: d.checkForUpdates,
            installUpdatesOnLaunch = p[Keys.installUpdatesOnLaunch] ?: d.installUpdatesOnLaunch,
            dismissedUpdate = p[Keys.dismissedUpdate] ?: d.dismissedUpdate,
            lastSeenVersion = p[Keys.lastSeenVersion] ?: d.lastSeenVersion,
            showRoomChat = p[Keys.showRoomChat] ?: d.showRoomChat,
            syncplayPlainText = p[Keys.syncplayPlainText] ?: d.syncplayPlainText,
            chatOnVideo = p[Keys.chatOnVideo] ?: d.chatOnVideo,
            classicMode = p[Keys.classicMode] ?: d.classicMode,
            classicCloseTogether = p[Keys.classicCloseTogether] ?: d.classicCloseTogether,
            voiceChat = p[Keys.voiceChat] ?: d.voiceChat,
            voiceAutoJoin = p[Keys.voiceAutoJoin] ?: d.voiceAutoJoin,
            voiceWaitToJoinEmptyRoom = p[Keys.voiceWaitToJoinEmptyRoom] ?: d.voiceWaitToJoinEmptyRoom,
            voiceNoiseMode = noise,
            voiceNoiseSuppression = p[Keys.voiceNoiseSuppression] ?: (noise != VoiceNoiseMode.OFF),
            voiceEchoCancellation = p[Keys.voiceEchoCancellation] ?: d.voiceEchoCancellation,
            voiceAgc = p[Keys.voiceAgc] ?: d.voiceAgc,
            voiceAiNoiseSuppression = p[Keys.voiceAiNoiseSuppression] ?: (noise == VoiceNoiseMode.AI),
            voiceBitrate = p[Keys.voiceBitrate] ?: d.voiceBitrate,
            voiceStereo = p[Keys.voiceStereo] ?: d.voiceStereo,
            voiceAutoMuteWhenPlaying = p[Keys.voiceAutoMuteWhenPlaying] ?: d.voiceAutoMuteWhenPlaying,
            voiceAutoUnmuteWhenPaused = p[Keys.voiceAutoUnmuteWhenPaused] ?: d.voiceAutoUnmuteWhenPaused,
            voiceTalkMode = enumOr(p[Keys.voiceTalkMode], d.voiceTalkMode),
            voiceInputGain = p[Keys.voiceInputGain] ?: d.voiceInputGain,
            voiceOutputGain = p[Keys.voiceOutputGain] ?: d.voiceOutputGain,
            voiceInputDeviceId = p[Keys.voiceInputDeviceId] ?: d.voiceInputDeviceId,
            voiceOutputDeviceId = p[Keys.voiceOutputDeviceId] ?: d.voiceOutputDeviceId,
            voiceJoinLeaveSounds = p[Keys.voiceJoinLeaveSounds] ?: d.voiceJoinLeaveSounds,
            voiceJoinLeaveVolume = p[Keys.voiceJoinLeaveVolume] ?: d.voiceJoinLeaveVolume,
            voicePeerPrefs = p.decode(Keys.voicePeerPrefs, voicePeerPrefsSerializer) ?: d.voicePeerPrefs,
            voiceTvMicHintShown = p[Keys.voiceTvMicHintShown] ?: d.voiceTvMicHintShown,
            voiceTvRemoteKeyLabel = p[Keys.voiceTvRemoteKeyLabel] ?: d.voiceTvRemoteKeyLabel,
            theme = p[Keys.theme] ?: d.theme,
            iconLabels = p[Keys.iconLabels] ?: d.iconLabels,
            acceptedRoomRules = p[Keys.acceptedRoomRules] ?: d.acceptedRoomRules,
            deviceName = p[Keys.deviceName] ?: d.deviceName,
            addSharedServers = p[Keys.addSharedServers] ?: d.addSharedServers,
            shareFiles = p[Keys.shareFiles] ?: d.shareFiles,
            downloadDirectory = p[Keys.downloadDirectory] ?: d.downloadDirectory,
            screenshotDirectory = p[Keys.screenshotDirectory] ?: d.screenshotDirectory,
            screenshotFormat = p[Keys.screenshotFormat] ?: d.screenshotFormat,
            knownServers = p.decode(Keys.knownServers, MapSerializer(String.serializer(), KnownServer.serializer())) ?: d.knownServers,
            mal = p.decode(Keys.malAccount, MalAccount.serializer()),
            malAutoUpdate = p[Keys.malAuto] ?: d.malAutoUpdate,
            malAskFirst = p[Keys.malAsk] ?: d.malAskFirst,
            malMappings = p.decode(Keys.malMappings, malMappingsSerializer) ?: d.malMappings,
            malIgnored = p[Keys.malIgnored] ?: d.malIgnored,
            malIgnoredNames = ignoredNames(p[Keys.malIgnoredNames]),
            malQueue = p.decode(Keys.malQueue, malQueueSerializer) ?: d.malQueue,
            openSubtitlesAccount = p.decode(Keys.openSubtitlesAccount, OpenSubtitlesAccount.serializer()),
            preDownloadPlaylistWifi = p[Keys.preDownloadWifi] ?: d.preDownloadPlaylistWifi,
            preDownloadPlaylistMobile = p[Keys.preDownloadMobile] ?: d.preDownloadPlaylistMobile,
            preDownloadCacheGb = p[Keys.preDownloadCacheGb] ?: d.preDownloadCacheGb,
            anilist = p.decode(Keys.anilistAccount, AniListAccount.serializer()),
            anilistAutoUpdate = p[Keys.anilistAuto] ?: d.anilistAutoUpdate,
            anilistAskFirst = p[Keys.anilistAsk] ?: d.anilistAskFirst,
            anilistMappings = p.decode(Keys.anilistMappings, malMappingsSerializer) ?: d.anilistMappings,
            anilistIgnored = p[Keys.anilistIgnored] ?: d.anilistIgnored,
            anilistIgnoredNames = ignoredNames(p[Keys.anilistIgnoredNames]),
            anilistQueue = p.decode(Keys.anilistQueue, anilistQueueSerializer) ?: d.anilistQueue,
            savedRooms = p.decode(Keys.savedRooms, savedRoomList) ?: d.savedRooms,
        )
    }

    // Every save method funnels through here, so each call becomes one DataStore transaction. Its
    // writes are applied together, and a reader never sees only half of them.
    private suspend fun edit(block: suspend (MutablePreferences) -> Unit) { dataStore.edit(block) }

    // ---- Syncplay and room sync ----
    suspend fun setAutoConnect(on: Boolean) = edit { it.setAutoConnect(on) }
    suspend fun saveSyncplay(profile: SyncplayProfile, autoConnect: Boolean? = null) = edit { it.saveSyncplay(profile, autoConnect) }
    suspend fun saveSync(sync: SyncSettings, autoReady: Boolean) = edit { it.saveSync(sync, autoReady) }
    // All three playlist flags are written in one edit, so a snapshot has either all the old
    // values or all the new ones.
    suspend fun savePlaylistOptions(shared: Boolean, loopPlaylist: Boolean, loopSingleFile: Boolean) = edit {
        it[Keys.sharedPlaylists] = shared
        it[Keys.loopPlaylist] = loopPlaylist
        it[Keys.loopSingleFile] = loopSingleFile
    }
    suspend fun saveSyncplayPlainText(on: Boolean) = edit { it[Keys.syncplayPlainText] = on }

    // ---- Playback ----
    suspend fun savePlayback(prefs: PlaybackPrefs) = edit { it.writePlayback(prefs) }
    suspend fun saveSubtitleScale(scale: Double) = edit { it.saveSubtitleScale(scale) }
    suspend fun saveTvPlayerScale(scale: Float) = edit { it.saveTvPlayerScale(scale) }
    suspend fun saveStayConnectedMinimized(on: Boolean) = edit { it.saveStayConnectedMinimized(on) }
    suspend fun saveOnlineSubtitlesSearch(on: Boolean) = edit { it.writeOnlineSubtitlesSearch(on) }
    suspend fun saveOnlineSubtitlesLanguage(lang: String) = edit { it.writeOnlineSubtitlesLanguage(lang) }
    suspend fun saveOpenSubtitlesAccount(account: OpenSubtitlesAccount?) = edit { it.writeOpenSubtitlesAccount(account) }
    suspend fun savePreDownloadPlaylist(wifi: Boolean, mobile: Boolean) = edit { it.writePreDownloadPlaylist(wifi, mobile) }
    suspend fun savePreDownloadCacheGb(gb: Int) = edit { it.writePreDownloadCacheGb(gb) }
    suspend fun savePreDownloadPrefs(wifi: Boolean, mobile: Boolean, cacheGb: Int) = edit { it.writePreDownloadPrefs(wifi, mobile, cacheGb) }

    // ---- Network places and media servers ----
    suspend fun loadNetworkLocations(): List<NetworkLocation> =
        dataStore.data.first().decode(Keys.networkLocations, networkLocationList).orEmpty()
    // Network locations are not part of `AppSettings`. They are read only through
    // `loadNetworkLocations`, which returns an empty list when the key is absent or its JSON fails
    // to decode.
    suspend fun saveNetworkLocations(locations: List<NetworkLocation>) = edit { it.writeNetworkLocations(locations) }
    // The whole server list is re-encoded as a JSON array and replaces the stored one. `read`
    // falls back to the default list if this value ever fails to decode.
    suspend fun saveJellyfinServers(servers: List<JellyfinSession>) =
        edit { it[Keys.jellyfinServers] = json.encodeToString(ListSerializer(JellyfinSession.serializer()), servers) }
    suspend fun savePlexServers(servers: List<PlexSession>) =
        edit { it[Keys.plexServers] = json.encodeToString(ListSerializer(PlexSession.serializer()), servers) }
    suspend fun savePreferredServer(key: String) = edit { it[Keys.preferredServer] = key }
    suspend fun saveReportPlayback(on: Boolean) = edit { it[Keys.reportPlayback] = on }
    suspend fun saveLastJellyfinUrl(url: String) = edit { it.saveLastJellyfinUrl(url) }
    suspend fun saveLocalFolders(uris: List<String>) = edit { it.saveLocalFolders(uris) }

    // ---- Appearance and misc ----
    suspend fun saveTheme(key: String) = edit { it.saveTheme(key) }
    suspend fun saveClassicMode(on: Boolean) = edit { saveClassicModePrefs(it, on) }
    suspend fun saveClassicCloseTogether(on: Boolean) = edit { saveClassicCloseTogetherPrefs(it, on) }
    suspend fun saveIconLabels(on: Boolean) = edit { saveIconLabelsPrefs(it, on) }
    suspend fun saveShowRoomChat(on: Boolean) = edit { it.saveShowRoomChat(on) }
    suspend fun saveChatOnVideo(on: Boolean) = edit { it.saveChatOnVideo(on) }
    suspend fun saveAcceptedRoomRules(accepted: Boolean) = edit { it.saveAcceptedRoomRules(accepted) }
    suspend fun saveAddSharedServers(on: Boolean) = edit { it.saveAddSharedServers(on) }
    suspend fun saveShareFiles(on: Boolean) = edit { it.saveShareFiles(on) }
    suspend fun saveAutosavePlaylists(on: Boolean) = edit { it.saveAutosavePlaylists(on) }
    suspend fun saveTrustedDomains(domains: List<String>, onlySwitchToTrusted: Boolean) =
        edit { it.saveTrustedDomains(domains, onlySwitchToTrusted) }
    suspend fun saveDeviceName(name: String) = edit { it.saveDeviceName(name) }
    suspend fun saveDownloadDirectory(uri: String) = edit { it.saveDownloadDirectory(uri) }
    suspend fun saveScreenshotDirectory(uri: String) = edit { it[Keys.screenshotDirectory] = uri }
    suspend fun saveScreenshotFormat(format: String) = edit { it[Keys.screenshotFormat] = format }
    // `saveUpdatePrefsEdit` returns the edit block itself, so it is passed to `edit` directly
    // rather than wrapped in a lambda. The voice saves below that end in `Edit` follow the same
    // shape.
    suspend fun saveUpdatePrefs(check: Boolean, installOnLaunch: Boolean) = edit(saveUpdatePrefsEdit(check, installOnLaunch))
    suspend fun saveDismissedUpdate(version: String) = edit { it.saveDismissedUpdate(version) }
    suspend fun saveLastSeenVersion(version: String) = edit { it.saveLastSeenVersion(version) }

    /** This install's id, made and stored on first use. */
    suspend fun deviceId(): String {
        // `edit` runs its block before it returns, so `id` holds the value `ensureDeviceId`
        // produced when it is returned. Doing this inside an edit means looking up the id and
        // storing a new one happen in the same transaction.
        var id = ""
        edit { id = it.ensureDeviceId() }
        return id
    }

    // ---- AniList ----
    suspend fun saveAniListAccount(account: AniListAccount?) = edit { saveAniListAccountPrefs(it, account) }
    suspend fun saveAniListPrefs(autoUpdate: Boolean, askFirst: Boolean) = edit { saveAniListPrefsPrefs(it, autoUpdate, askFirst) }
    suspend fun saveAniListIgnored(seriesKeys: Set<String>, names: Map<String, String>) =
        edit { saveAniListIgnoredPrefs(it, seriesKeys, names) }
    suspend fun saveAniListQueue(queue: List<AniListQueued>) = edit { saveAniListQueuePrefs(it, queue) }
    suspend fun clearAniList() = edit { clearAniListPrefs(it) }
    // AniList entries reuse the `MalMapping` type but live under `anilistMappings`, so the two
    // services' maps never mix.
    suspend fun saveAniListMapping(key: String, mapping: MalMapping?) = edit { it.putMapping(Keys.anilistMappings, key, mapping) }

    // ---- MyAnimeList ----
    suspend fun saveMalAccount(account: MalAccount?) = edit { it.saveMalAccount(account) }
    suspend fun saveMalPrefs(autoUpdate: Boolean, askFirst: Boolean) = edit { it.saveMalPrefs(autoUpdate, askFirst) }
    suspend fun saveMalIgnored(seriesKeys: Set<String>, names: Map<String, String>) = edit { it.saveMalIgnored(seriesKeys, names) }
    suspend fun saveMalQueue(queue: List<MalQueued>) = edit { it.saveMalQueue(queue) }
    suspend fun clearMal() = edit { it.clearMal() }
    suspend fun clearMalMappings() = edit { it.clearMalMappings() }
    suspend fun saveMalMappings(mappings: Map<String, MalMapping>) =
        edit { it[Keys.malMappings] = json.encodeToString(malMappingsSerializer, mappings) }
    // A null mapping removes `key` from the MAL map, and a non-null one adds or replaces it.
    suspend fun saveMalMapping(key: String, mapping: MalMapping?) = edit { it.putMapping(Keys.malMappings, key, mapping) }

    // This is a read-modify-write on a JSON map stored under `k`, done inside the caller's edit.
    // An absent or undecodable map counts as empty, so in that case the rewrite keeps only the new
    // entry. For example, `{a: m1}` with `("b", m2)` becomes `{a: m1, b: m2}`, and a null mapping
    // for `a` then leaves `{b: m2}`.
    private fun MutablePreferences.putMapping(k: Preferences.Key<String>, key: String, mapping: MalMapping?) {
        val all = decode(k, malMappingsSerializer).orEmpty()
        this[k] = json.encodeToString(malMappingsSerializer, if (mapping == null) all - key else all + (key to mapping))
    }

    // ---- Voice ----
    suspend fun saveVoiceChat(on: Boolean) = edit(saveVoiceChatEdit(on))
    suspend fun saveVoiceAutoJoin(on: Boolean) = edit(saveVoiceAutoJoinEdit(on))
    suspend fun saveVoiceWaitToJoinEmptyRoom(on: Boolean) = edit { it.setVoiceWaitToJoinEmptyRoom(on) }
    suspend fun saveVoiceNoiseMode(mode: VoiceNoiseMode) = edit { it.saveVoiceNoiseMode(mode) }
    suspend fun saveVoiceNoiseSuppression(on: Boolean) = edit { it.saveVoiceNoiseSuppression(on) }
    suspend fun saveVoiceAiNoiseSuppression(on: Boolean) = edit(saveVoiceAiNoiseSuppressionEdit(on))
    suspend fun saveVoiceEchoCancellation(on: Boolean) = edit(saveVoiceEchoCancellationEdit(on))
    suspend fun saveVoiceAgc(on: Boolean) = edit(saveVoiceAgcEdit(on))
    suspend fun saveVoiceBitrate(bitrateBps: Int) = edit(saveVoiceBitrateEdit(bitrateBps))
    suspend fun saveVoiceStereo(on: Boolean) = edit { it.saveVoiceStereo(on) }
    suspend fun saveVoiceAutoMuteWhenPlaying(on: Boolean) = edit(saveVoiceAutoMuteWhenPlayingEdit(on))
    suspend fun saveVoiceAutoUnmuteWhenPaused(on: Boolean) = edit(saveVoiceAutoUnmuteWhenPausedEdit(on))
    suspend fun saveVoiceTalkMode(mode: VoiceTalkMode) = edit { it.saveVoiceTalkMode(mode) }
    suspend fun saveVoiceInputGain(gain: Float) = edit(saveVoiceInputGainEdit(gain))
    suspend fun saveVoiceOutputGain(gain: Float) = edit { it.saveVoiceOutputGain(gain) }
    suspend fun saveVoiceInputDeviceId(id: String) = edit(saveVoiceInputDeviceIdEdit(id))
    suspend fun saveVoiceOutputDeviceId(id: String) = edit { it.saveVoiceOutputDeviceId(id) }
    suspend fun saveVoiceJoinLeaveSounds(on: Boolean) = edit { it.saveVoiceJoinLeaveSounds(on) }
    suspend fun saveVoiceJoinLeaveVolume(volume: Float) = edit { it.saveVoiceJoinLeaveVolume(volume) }
    suspend fun saveVoiceTvMicHintShown(shown: Boolean) = edit { it.saveVoiceTvMicHintShown(shown) }
    suspend fun saveVoiceTvRemoteKeyLabel(label: String) = edit { it.setVoiceTvRemoteKeyLabel(label) }

    /** Sets one peer's mute/volume, keeping the other peers' entries. */
    suspend fun saveVoicePeerPref(username: String, prefs: VoicePeerPrefs) = edit {
        // Adding `(username to prefs)` replaces any earlier entry for that username and leaves the
        // other peers untouched. The decode and the write share one edit.
        it.saveVoicePeerPrefs(it.decode(Keys.voicePeerPrefs, voicePeerPrefsSerializer).orEmpty() + (username to prefs))
    }

    // ---- Seek positions and room playlists ----
    suspend fun saveSeekPosition(fileName: String, position: Double) = edit {
        // Only positive positions are kept. Zero, negatives and NaN (for which `> 0` is false)
        // remove the file's key, so a restart from the beginning leaves nothing stored.
        if (position > 0) it[Keys.seekPosition(fileName)] = position else it.remove(Keys.seekPosition(fileName))
    }
    // Scans every stored key and keeps those carrying the seek prefix, with the prefix stripped.
    // For example, `seek_pos:ep1.mkv` becomes `ep1.mkv`. The cast relies on these keys being
    // written with `doublePreferencesKey` by `Keys.seekPosition`.
    suspend fun allSeekPositions(): Map<String, Double> =
        dataStore.data.first().asMap().entries
            .filter { it.key.name.startsWith(SEEK_PREFIX) }
            .associate { it.key.name.removePrefix(SEEK_PREFIX) to (it.value as Double) }
    suspend fun replaceSeekPositions(positions: Map<String, Double>) = edit { replaceSeekPositionsPrefs(it, positions) }
    suspend fun replaceRoomPlaylists(playlists: Map<String, List<String>>) = edit { it.replaceRoomPlaylists(playlists) }

    // ---- Saved playlists ----
    /** Adds a playlist; a blank name becomes [defaultSavedPlaylistName]. */
    suspend fun savePlaylist(name: String, entries: List<String>) = edit {
        // Each playlist gets a fresh random id, so two playlists can share a name and still be
        // told apart by id.
        val playlist = SavedPlaylist(
            id = UUID.randomUUID().toString(),
            name = name.trim().ifEmpty { defaultSavedPlaylistName(entries) },
            entries = entries,
            createdAt = System.currentTimeMillis(),
        )
        // The new playlist is appended after the existing ones. If the stored list does not
        // decode, `playlists()` returns empty and the list is rewritten holding only this
        // playlist.
        it[Keys.savedPlaylists] = json.encodeToString(savedPlaylistList, it.playlists() + playlist)
    }

    /** False when the name is blank or no playlist has this id. */
    suspend fun renameSavedPlaylist(id: String, name: String): Boolean {
        // A blank name is rejected before any edit starts, so nothing is written. The result of
        // the rename is carried out of the edit block through `renamed`.
        val clean = name.trim()
        if (clean.isEmpty()) return false
        var renamed = false
        edit { renamed = renameSavedPlaylist(it, id, clean) }
        return renamed
    }

    /** Deletes the playlist with this id, or when no id matches, the ones with this name. */
    suspend fun deleteSavedPlaylist(idOrName: String) = edit {
        val all = it.playlists()
        // The id is tried first: `takeIf` keeps the filtered list only if it actually shrank.
        // Otherwise every playlist with that exact name is dropped, which may be several or none.
        // If nothing matches either, the unchanged list is written back.
        val kept = all.filterNot { p -> p.id == idOrName }.takeIf { k -> k.size < all.size }
            ?: all.filterNot { p -> p.name == idOrName }
        it[Keys.savedPlaylists] = json.encodeToString(savedPlaylistList, kept)
    }

    // Decodes the saved-playlist list, giving an empty list for an absent or undecodable value.
    private fun Preferences.playlists(): List<SavedPlaylist> = decode(Keys.savedPlaylists, savedPlaylistList).orEmpty()

    // ---- Saved and recent rooms ----
    /**
     * Stores [room] first in the list, replacing the entry with the same key. A room that was
     * saved stays saved and keeps its label when the new one has none; recent rooms beyond
     * [MAX_RECENT_ROOMS] drop off.
     */
    suspend fun saveRoom(room: SavedRoom) = edit {
        // This runs inside one edit: it decodes the stored rooms, merges in the new room, trims
        // the list and writes it back.
        val all = it.decode(Keys.savedRooms, savedRoomList).orEmpty()
        val old = all.firstOrNull { r -> r.key == room.key }
        // Once a room is saved it stays saved: `saved` is true if either the new or the old entry
        // says so. A blank incoming label keeps the old label, or becomes empty if there was none.
        val merged = room.copy(saved = room.saved || old?.saved == true, label = room.label.ifBlank { old?.label.orEmpty() })
        val rest = all.filter { r -> r.key != room.key }
        // `rest` keeps its stored order, and the first 19 unsaved rooms in it are kept. That
        // leaves one slot for `merged`, so the new room plus these never exceeds
        // `MAX_RECENT_ROOMS` (20). Saved rooms are kept whatever their number.
        val recent = rest.filter { r -> !r.saved }.take(MAX_RECENT_ROOMS - 1).toSet()
        // The merged room always comes first. After it, the remaining rooms keep their relative
        // order, with only the unsaved ones outside the first 19 removed.
        it.putRooms(listOf(merged) + rest.filter { r -> r.saved || r in recent })
    }

    /** Marks the room with [key] saved or not; a non-null [label] replaces its label. */
    suspend fun setRoomSaved(key: String, saved: Boolean, label: String? = null) = edit {
        val all = it.decode(Keys.savedRooms, savedRoomList).orEmpty()
        // Only the room whose key matches changes. A null `label` keeps its current label. With no
        // match, the list is written back unchanged.
        it.putRooms(all.map { r -> if (r.key == key) r.copy(saved = saved, label = label ?: r.label) else r })
    }

    /** Removes the room with [key] and its stored password. */
    suspend fun forgetSavedRoom(key: String) = edit {
        // The room entry and its password key are removed in the same edit.
        it.putRooms(it.decode(Keys.savedRooms, savedRoomList).orEmpty().filter { r -> r.key != key })
        it.remove(Keys.roomPassword(key))
    }

    /** Remembers the password of the room with [key]; an empty one is forgotten. */
    suspend fun saveRoomPassword(key: String, password: String) = edit {
        // The password goes under a per-room key built from the room key. An empty password
        // removes that key rather than storing an empty value.
        if (password.isEmpty()) it.remove(Keys.roomPassword(key)) else it[Keys.roomPassword(key)] = password
    }

    // Finds every stored key with the password prefix and maps the room key (prefix stripped) to
    // its value.
    suspend fun roomPasswords(): Map<String, String> =
        dataStore.data.first().asMap().entries
            .filter { it.key.name.startsWith(ROOM_PASSWORD_PREFIX) }
            .associate { it.key.name.removePrefix(ROOM_PASSWORD_PREFIX) to it.value.toString() }

    // Replaces the whole stored room list with `rooms`, in the order given.
    private fun MutablePreferences.putRooms(rooms: List<SavedRoom>) {
        this[Keys.savedRooms] = json.encodeToString(savedRoomList, rooms)
    }

    // Returns null when the key is absent or when the JSON does not decode into `T`. Callers then
    // use a default or an empty collection instead of failing.
    private fun <T> Preferences.decode(key: Preferences.Key<String>, serializer: KSerializer<T>): T? =
        this[key]?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }

    // The match is on the exact, case-sensitive constant name: `"AI"` gives `VoiceNoiseMode.AI`,
    // while `"ai"`, null or a removed constant name gives `default`.
    private inline fun <reified E : Enum<E>> enumOr(name: String?, default: E): E =
        enumValues<E>().firstOrNull { it.name == name } ?: default

    /** "key<TAB>name" entries back into a map; entries without a tab are skipped. */
    private fun ignoredNames(entries: Set<String>?): Map<String, String> =
        entries.orEmpty().filter { '\t' in it }.associate { it.substringBefore('\t') to it.substringAfter('\t') }

    companion object {
        /**
         * `ignoreUnknownKeys` lets stored JSON that carries fields the current classes do not have
         * still decode instead of failing.
         */
        val json: Json = Json { ignoreUnknownKeys = true }
        val networkLocationList: KSerializer<List<NetworkLocation>> = ListSerializer(NetworkLocation.serializer())
        private val savedPlaylistList = ListSerializer(SavedPlaylist.serializer())
        private val savedRoomList = ListSerializer(SavedRoom.serializer())
        /**
         * The seek and room-password prefixes are shared by the key builders in `Keys` and by the
         * scans in `allSeekPositions` and `roomPasswords`, so these values must stay in step with
         * each other.
         */
        private const val SEEK_PREFIX = "seek_pos:"
        private const val ROOM_PASSWORD_PREFIX = "room_pw:"
        /**
         * This caps only unsaved rooms, and the count includes the room just stored by `saveRoom`.
         */
        private const val MAX_RECENT_ROOMS = 20
    }

    /** The stored keys. Names are fixed: changing one loses what users saved under it. */
    object Keys {
        // Syncplay profile and room sync.
        val host = stringPreferencesKey("host")
        val port = intPreferencesKey("port")
        val username = stringPreferencesKey("username")
        val room = stringPreferencesKey("room")
        val password = stringPreferencesKey("password")
        val tls = booleanPreferencesKey("tls")
        val autoConnect = booleanPreferencesKey("auto_connect")
        val rewind = booleanPreferencesKey("rewind_on_desync")
        val slowdown = booleanPreferencesKey("slow_on_desync")
        /**
         * Holds the enum constant's name, which `enumOr` reads back.
         */
        val unpause = stringPreferencesKey("unpause_mode")
        val readyAtStart = booleanPreferencesKey("ready_at_start")
        val autoReady = booleanPreferencesKey("auto_ready_on_load")
        val sharedPlaylists = booleanPreferencesKey("shared_playlists")
        val loopPlaylist = booleanPreferencesKey("loop_playlist")
        val loopSingleFile = booleanPreferencesKey("loop_single_file")
        val syncplayPlainText = booleanPreferencesKey("syncplay_plain_text")

        // Playback.
        val hwdec = booleanPreferencesKey("hwdec")
        val hdmiPassthrough = booleanPreferencesKey("hdmi_passthrough")
        val pip = booleanPreferencesKey("pip")
        val stayConnectedMinimized = booleanPreferencesKey("stay_connected_minimized")
        val alang = stringPreferencesKey("alang")
        val slang = stringPreferencesKey("slang")
        val seekStep = intPreferencesKey("seek_step")
        val controlsHide = intPreferencesKey("controls_hide")
        /**
         * This float key and the double `sub_scale` key must be read and written through these
         * same objects so the stored type always matches.
         */
        val tvPlayerScale = floatPreferencesKey("tv_player_scale")
        val autoSkipAlone = booleanPreferencesKey("auto_skip_alone")
        val skipButton = booleanPreferencesKey("skip_button")
        val detectSkips = booleanPreferencesKey("detect_skips")
        val detectAnyNetwork = booleanPreferencesKey("detect_any_network")
        val subScale = doublePreferencesKey("sub_scale")
        val subOverride = stringPreferencesKey("sub_override")
        val lowEndPerformance = booleanPreferencesKey("low_end_performance")
        val showPlaybackStats = booleanPreferencesKey("show_playback_stats")
        val debugMode = booleanPreferencesKey("debug_mode")
        val onlineSubtitlesSearch = booleanPreferencesKey("online_subtitles_search")
        val onlineSubtitlesLanguage = stringPreferencesKey("online_subtitles_language")
        val openSubtitlesAccount = stringPreferencesKey("opensubtitles_account")
        val preDownloadWifi = booleanPreferencesKey("pre_download_wifi")
        val preDownloadMobile = booleanPreferencesKey("pre_download_mobile")
        val preDownloadCacheGb = intPreferencesKey("pre_download_cache_gb")

        // Media servers, folders and network places.
        val jellyfinServers = stringPreferencesKey("jellyfin_servers")
        val jfLastUrl = stringPreferencesKey("jellyfin_last_url")
        val plexServers = stringPreferencesKey("plex_servers")
        val preferredServer = stringPreferencesKey("preferred_server")
        val reportPlayback = booleanPreferencesKey("report_playback")
        /**
         * Holds one newline-joined string. `read` splits it into lines and drops blank ones.
         */
        val localFolders = stringPreferencesKey("local_folders")
        val networkLocations = stringPreferencesKey("network_locations")
        /**
         * Same newline format as `local_folders`. When this key is absent, `read` gives
         * `TrustedDomains.DEFAULT`.
         */
        val trustedDomains = stringPreferencesKey("trusted_domains")
        val onlyTrusted = booleanPreferencesKey("only_trusted_domains")
        val knownServers = stringPreferencesKey("known_servers")
        /**
         * Both hold JSON arrays that are rewritten whole on every change.
         */
        val savedRooms = stringPreferencesKey("saved_rooms")
        val savedPlaylists = stringPreferencesKey("saved_playlists")

        // App, appearance and updates.
        val theme = stringPreferencesKey("theme")
        val classicMode = booleanPreferencesKey("classic_mode")
        val classicCloseTogether = booleanPreferencesKey("classic_close_together")
        val iconLabels = booleanPreferencesKey("icon_labels")
        val showRoomChat = booleanPreferencesKey("show_room_chat")
        val chatOnVideo = booleanPreferencesKey("chat_on_video")
        val acceptedRoomRules = booleanPreferencesKey("accepted_room_rules")
        val addSharedServers = booleanPreferencesKey("add_shared_servers")
        val shareFiles = booleanPreferencesKey("share_files")
        val autosavePlaylists = booleanPreferencesKey("autosave_playlists")
        val deviceId = stringPreferencesKey("device_id")
        val deviceName = stringPreferencesKey("device_name")
        val downloadDirectory = stringPreferencesKey("download_directory")
        val screenshotDirectory = stringPreferencesKey("screenshot_directory")
        val screenshotFormat = stringPreferencesKey("screenshot_format")
        val checkForUpdates = booleanPreferencesKey("check_for_updates")
        val installUpdatesOnLaunch = booleanPreferencesKey("install_updates_on_launch")
        val dismissedUpdate = stringPreferencesKey("dismissed_update")
        val lastSeenVersion = stringPreferencesKey("last_seen_version")

        // MyAnimeList and AniList.
        val malAccount = stringPreferencesKey("mal_account")
        val malAuto = booleanPreferencesKey("mal_auto_update")
        val malAsk = booleanPreferencesKey("mal_ask_first")
        val malMappings = stringPreferencesKey("mal_mappings")
        /**
         * `mal_ignored` holds series keys as a set. `mal_ignored_names` holds `key<TAB>name`
         * strings that `ignoredNames` turns back into a map.
         */
        val malIgnored = stringSetPreferencesKey("mal_ignored")
        val malIgnoredNames = stringSetPreferencesKey("mal_ignored_names")
        val malQueue = stringPreferencesKey("mal_queue")
        val anilistAccount = stringPreferencesKey("anilist_account")
        val anilistAuto = booleanPreferencesKey("anilist_auto_update")
        val anilistAsk = booleanPreferencesKey("anilist_ask_first")
        val anilistMappings = stringPreferencesKey("anilist_mappings")
        val anilistIgnored = stringSetPreferencesKey("anilist_ignored")
        val anilistIgnoredNames = stringSetPreferencesKey("anilist_ignored_names")
        val anilistQueue = stringPreferencesKey("anilist_queue")

        /** What signing out removes: the account and its pending updates, and for MyAnimeList, as its privacy note says, the matched shows. */
        val malKeys: List<Preferences.Key<*>> = listOf(malAccount, malQueue, malMappings)
        /**
         * The AniList list holds only the account and the queue; `anilistMappings` is not among
         * them.
         */
        val anilistKeys: List<Preferences.Key<*>> = listOf(anilistAccount, anilistQueue)

        // Voice.
        val voiceChat = booleanPreferencesKey("voice_chat")
        val voiceAutoJoin = booleanPreferencesKey("voice_auto_join")
        val voiceWaitToJoinEmptyRoom = booleanPreferencesKey("voice_wait_to_join_empty_room")
        /**
         * Both the noise mode and the talk mode hold enum constant names and are read through
         * `enumOr`.
         */
        val voiceNoiseMode = stringPreferencesKey("voice_noise_mode")
        val voiceNoiseSuppression = booleanPreferencesKey("voice_noise_suppression")
        val voiceEchoCancellation = booleanPreferencesKey("voice_echo_cancellation")
        val voiceAgc = booleanPreferencesKey("voice_agc")
        val voiceAiNoiseSuppression = booleanPreferencesKey("voice_ai_noise_suppression")
        val voiceBitrate = intPreferencesKey("voice_bitrate")
        val voiceStereo = booleanPreferencesKey("voice_stereo")
        val voiceAutoMuteWhenPlaying = booleanPreferencesKey("voice_auto_mute_when_playing")
        val voiceAutoUnmuteWhenPaused = booleanPreferencesKey("voice_auto_unmute_when_paused")
        val voiceTalkMode = stringPreferencesKey("voice_talk_mode")
        val voiceInputGain = floatPreferencesKey("voice_input_gain")
        val voiceOutputGain = floatPreferencesKey("voice_output_gain")
        val voiceInputDeviceId = stringPreferencesKey("voice_input_device_id")
        val voiceOutputDeviceId = stringPreferencesKey("voice_output_device_id")
        val voiceJoinLeaveSounds = booleanPreferencesKey("voice_join_leave_sounds")
        val voiceJoinLeaveVolume = floatPreferencesKey("voice_join_leave_volume")
        /**
         * Holds a JSON map from username to peer prefs, rewritten whole by `saveVoicePeerPref`.
         */
        val voicePeerPrefs = stringPreferencesKey("voice_peer_prefs")
        val voiceTvMicHintShown = booleanPreferencesKey("voice_tv_mic_hint_shown")
        val voiceTvRemoteKeyLabel = stringPreferencesKey("voice_tv_remote_key_label")

        /**
         * These three build keys per item. For example, `seekPosition("ep1.mkv")` is the double
         * key `seek_pos:ep1.mkv`, and `roomPassword` works the same way with its own prefix.
         */
        fun seekPosition(name: String) = doublePreferencesKey("$SEEK_PREFIX$name")
        fun roomPlaylist(code: String) = stringPreferencesKey("room_playlist:$code")
        fun roomPassword(key: String) = stringPreferencesKey("$ROOM_PASSWORD_PREFIX$key")
    }
}
