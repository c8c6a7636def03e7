package com.melderia.data

import com.melderia.media.jellyfin.JellyfinSession
import com.melderia.media.mal.MalAccount
import com.melderia.media.mal.MalMapping
import com.melderia.media.mal.MalQueued
import com.melderia.media.plex.PlexSession
import com.melderia.sync.TrustedDomains
import com.melderia.syncplay.SyncSettings

/**
 * Every field has a default, so a bare AppSettings() is a complete settings set. voiceNoiseMode
 * must stay declared above voiceNoiseSuppression and voiceAiNoiseSuppression, because their
 * defaults read it and Kotlin does not let a default read a parameter declared later. Those two
 * flags follow the mode only when the caller leaves them out. With the default AI mode both are
 * true; with OFF both are false; a mode in between gives suppression on and AI off.
 * copy(voiceNoiseMode = OFF) passes along the old flag values and so leaves both flags as they
 * were. Nothing here keeps malIgnored and malIgnoredNames in step, so code that adds or removes an
 * entry has to update both.
 */
data class AppSettings(
    val syncplay: SyncplayProfile = SyncplayProfile(),
    val autoConnect: Boolean = false,
    val sync: SyncSettings = SyncSettings(),
    val autoReadyOnLoad: Boolean = true,
    val playback: PlaybackPrefs = PlaybackPrefs(),
    val jellyfinServers: List<JellyfinSession> = emptyList(),
    val lastJellyfinUrl: String = "",
    val plexServers: List<PlexSession> = emptyList(),
    val preferredServer: String = "",
    val reportPlayback: Boolean = true,
    val localFolders: List<String> = emptyList(),
    val trustedDomains: List<String> = TrustedDomains.DEFAULT,
    val onlySwitchToTrustedDomains: Boolean = true,
    val autosavePlaylists: Boolean = true,
    val checkForUpdates: Boolean = true,
    val installUpdatesOnLaunch: Boolean = false,
    val dismissedUpdate: String = "",
    val lastSeenVersion: String = "",
    val showRoomChat: Boolean = true,
    val chatOnVideo: Boolean = false,
    val voiceChat: Boolean = true,
    val voiceAutoJoin: Boolean = true,
    val voiceWaitToJoinEmptyRoom: Boolean = true,
    // Mic noise control mode.
    val voiceNoiseMode: VoiceNoiseMode = VoiceNoiseMode.AI,
    // Defaults to on for any mode but OFF.
    val voiceNoiseSuppression: Boolean = voiceNoiseMode != VoiceNoiseMode.OFF,
    val voiceEchoCancellation: Boolean = true,
    val voiceAgc: Boolean = true,
    // Neural suppression; defaults to on only when voiceNoiseMode is AI.
    val voiceAiNoiseSuppression: Boolean = voiceNoiseMode == VoiceNoiseMode.AI,
    val voiceBitrate: Int = 128_000,
    val voiceStereo: Boolean = false,
    // Auto-mute the mic while the video plays.
    val voiceAutoMuteWhenPlaying: Boolean = true,
    // Auto-unmute the mic while the video is paused.
    val voiceAutoUnmuteWhenPaused: Boolean = true,
    // Mic input mode while talking. OPEN_MIC = always transmit.
    val voiceTalkMode: VoiceTalkMode = VoiceTalkMode.OPEN_MIC,
    // Input/output gain multipliers. 1.0 = unity.
    val voiceInputGain: Float = 1f,
    val voiceOutputGain: Float = 1f,
    // Pinned input/output device ids.
    val voiceInputDeviceId: String = "",
    val voiceOutputDeviceId: String = "",
    // Join/leave sounds and their volume.
    val voiceJoinLeaveSounds: Boolean = true,
    val voiceJoinLeaveVolume: Float = 0.5f,
    // Per-peer voice preferences.
    val voicePeerPrefs: Map<String, VoicePeerPrefs> = emptyMap(),
    // Whether the TV mic hint has been shown.
    val voiceTvMicHintShown: Boolean = false,
    // TV remote talk key label.
    val voiceTvRemoteKeyLabel: String = "",
    val theme: String = "dark",
    // True once the user has accepted the room rules.
    val acceptedRoomRules: Boolean = false,
    // The name other peers see for this user.
    val deviceName: String = "",
    val addSharedServers: Boolean = true,
    val shareFiles: Boolean = true,
    // Folder downloads are written to.
    val downloadDirectory: String = "",
    // Where in-room screenshots are saved.
    val screenshotDirectory: String = "",
    // Servers the user saved.
    val knownServers: Map<String, KnownServer> = emptyMap(),
    // MyAnimeList account. null = not connected.
    val mal: MalAccount? = null,
    val malAutoUpdate: Boolean = true,
    val malAskFirst: Boolean = false,
    // MyAnimeList mappings.
    val malMappings: Map<String, MalMapping> = emptyMap(),
    // Entries blocked from auto-updating; names for them live in [malIgnoredNames].
    val malIgnored: Set<String> = emptySet(),
    // Readable names for ignored entries.
    val malIgnoredNames: Map<String, String> = emptyMap(),
    // Pending MyAnimeList updates.
    val malQueue: List<MalQueued> = emptyList(),
    // Rooms the user saved.
    val savedRooms: List<SavedRoom> = emptyList(),
)
