package com.melderia.data

import com.melderia.media.anilist.AniListAccount
import com.melderia.media.anilist.AniListQueued
import com.melderia.media.jellyfin.JellyfinSession
import com.melderia.media.mal.MalAccount
import com.melderia.media.mal.MalMapping
import com.melderia.media.mal.MalQueued
import com.melderia.media.plex.PlexSession
import com.melderia.media.subtitles.OpenSubtitlesAccount
import com.melderia.sync.TrustedDomains
import com.melderia.syncplay.SyncSettings

/** App settings: the Syncplay connection profile plus player behavior options. */
data class AppSettings(
    val syncplay: SyncplayProfile = SyncplayProfile(),
    val autoConnect: Boolean = false,
    val sync: SyncSettings = SyncSettings(),
    val autoReadyOnLoad: Boolean = true,
    val playback: PlaybackPrefs = PlaybackPrefs(),
    // Jellyfin logins, one per server the user signed into.
    val jellyfinServers: List<JellyfinSession> = emptyList(),
    // Last Jellyfin server address used.
    val lastJellyfinUrl: String = "",
    // Plex logins, one per Plex Media Server the user signed into.
    val plexServers: List<PlexSession> = emptyList(),
    // Preferred media server; empty = none chosen.
    val preferredServer: String = "",
    /** Report playback progress to Jellyfin/Plex. */
    val reportPlayback: Boolean = true,
    // User-chosen folders for local video files.
    val localFolders: List<String> = emptyList(),
    // Trusted domains for switching media sources.
    val trustedDomains: List<String> = TrustedDomains.DEFAULT,
    val onlySwitchToTrustedDomains: Boolean = true,
    // Whether playlists are saved automatically.
    val autosavePlaylists: Boolean = true,
    // Periodically check for updates automatically.
    val checkForUpdates: Boolean = true,
    // Install updates automatically on launch. Off by default.
    val installUpdatesOnLaunch: Boolean = false,
    // The update version the user dismissed.
    val dismissedUpdate: String = "",
    // The app version seen at the last launch.
    val lastSeenVersion: String = "",
    // Shows the room chat on this device (a local view preference).
    val showRoomChat: Boolean = true,
    // Send room messages as plain text (no markdown styling).
    val syncplayPlainText: Boolean = false,
    // Draw the chat messages over the video as it plays. Off by default.
    val chatOnVideo: Boolean = false,
    // Classic layout mode. Off by default.
    val classicMode: Boolean = false,
    // Classic: place the panels closer together.
    val classicCloseTogether: Boolean = true,
    // Gate for the whole voice-channel feature.
    val voiceChat: Boolean = true,
    // auto-join the room voice call on connect
    val voiceAutoJoin: Boolean = true,
    // Wait to join the voice call while nobody else is in it.
    val voiceWaitToJoinEmptyRoom: Boolean = true,
    // Voice processing mode (see VoiceNoiseMode); the suppression flags below default from it.
    val voiceNoiseMode: VoiceNoiseMode = VoiceNoiseMode.AI,
    val voiceNoiseSuppression: Boolean = voiceNoiseMode != VoiceNoiseMode.OFF,
    val voiceEchoCancellation: Boolean = true,        // AEC
    val voiceAgc: Boolean = true,                     // automatic gain control
    val voiceAiNoiseSuppression: Boolean = voiceNoiseMode == VoiceNoiseMode.AI,
    val voiceBitrate: Int = 128_000,                  // bits per second
    val voiceStereo: Boolean = true,
    // Auto-mute while the player is playing.
    val voiceAutoMuteWhenPlaying: Boolean = true,
    // Auto-unmute when the player pauses.
    val voiceAutoUnmuteWhenPaused: Boolean = true,
    // Open mic (continuous) vs push-to-talk.
    val voiceTalkMode: VoiceTalkMode = VoiceTalkMode.OPEN_MIC,
    // Mic input and remote-audio output volume.
    val voiceInputGain: Float = 1f,
    val voiceOutputGain: Float = 1f,
    // Chosen mic / output devices by id; "" = system default.
    val voiceInputDeviceId: String = "",
    val voiceOutputDeviceId: String = "",
    // Play a short tone when a peer joins/leaves the call, at this volume.
    val voiceJoinLeaveSounds: Boolean = true,
    val voiceJoinLeaveVolume: Float = 0.5f,
    // Per-peer voice preferences, keyed by peer.
    val voicePeerPrefs: Map<String, VoicePeerPrefs> = emptyMap(),
    // TV: whether the one-time remote mic-key hint was shown.
    val voiceTvMicHintShown: Boolean = false,
    // TV: label of the remote key used for the mic.
    val voiceTvRemoteKeyLabel: String = "",
    val theme: String = "dark",
    val iconLabels: Boolean = true, // labels under the player bar icons
    // Room rules acknowledged.
    val acceptedRoomRules: Boolean = false,
    // The name this device is known by; empty until set.
    val deviceName: String = "",
    val addSharedServers: Boolean = true,
    val shareFiles: Boolean = true,
    // Folder for downloaded files; "" = default.
    val downloadDirectory: String = "",
    // Folder for screenshots; "" = default.
    val screenshotDirectory: String = "",
    // Screenshot format, "png" by default.
    val screenshotFormat: String = "png",
    // Saved servers.
    val knownServers: Map<String, KnownServer> = emptyMap(),
    // MyAnimeList: linked account (null = not connected), auto-update toggle, and the
    // persisted episode→MAL-entry mapping cache.
    val mal: MalAccount? = null,
    val malAutoUpdate: Boolean = true,
    val malAskFirst: Boolean = false,
    val malMappings: Map<String, MalMapping> = emptyMap(),
    val malIgnored: Set<String> = emptySet(),
    // Human labels for ignored series keys.
    val malIgnoredNames: Map<String, String> = emptyMap(),
    // Episode updates that could not be written immediately.
    val malQueue: List<MalQueued> = emptyList(),
    /** OpenSubtitles account; null = not signed in. */
    val openSubtitlesAccount: OpenSubtitlesAccount? = null,
    /** Pre-download playlist items on Wi-Fi / mobile data, up to this cache size. */
    val preDownloadPlaylistWifi: Boolean = true,
    val preDownloadPlaylistMobile: Boolean = false,
    val preDownloadCacheGb: Int = 4,
    val anilist: AniListAccount? = null,
    val anilistAutoUpdate: Boolean = true,
    val anilistAskFirst: Boolean = false,
    val anilistMappings: Map<String, MalMapping> = emptyMap(),
    val anilistIgnored: Set<String> = emptySet(),
    val anilistIgnoredNames: Map<String, String> = emptyMap(),
    val anilistQueue: List<AniListQueued> = emptyList(),
    /** Rooms the user saved. */
    val savedRooms: List<SavedRoom> = emptyList(),
)
