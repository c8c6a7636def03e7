package com.melderia.data

import com.melderia.DevicePlatform
import com.melderia.player.SubtitleStyleOverride

/** Playback preferences. All have defaults. */
data class PlaybackPrefs(
    val hardwareDecoding: Boolean = true,
    val hdmiPassthrough: Boolean = true,
    /** Comma-separated language preference list. */
    val audioLanguages: String = "jpn,ja",
    val subtitleLanguages: String = "eng,en",
    val seekStepSeconds: Int = 10,
    val controlsHideSeconds: Int = 3,
    val tvPlayerScale: Float = 0.85f,
    /** On by default everywhere except TV. */
    val pictureInPicture: Boolean = !DevicePlatform.isTv(),
    /** On by default everywhere except TV. */
    val stayConnectedMinimized: Boolean = !DevicePlatform.isTv(),
    val autoSkipAlone: Boolean = false,
    val showSkipButton: Boolean = true,
    val detectSkips: Boolean = true,
    val detectOnAnyNetwork: Boolean = false,
    /** Subtitle scale multiplier: 1.0 = normal size. */
    val subtitleScale: Double = 1.0,
    val lowEndPerformance: Boolean = false,
    val showPlaybackStats: Boolean = false,
    val onlineSubtitlesSearch: Boolean = false,
    val onlineSubtitlesLanguage: String = "en",
    val debugMode: Boolean = false,
    val subtitleOverride: SubtitleStyleOverride = SubtitleStyleOverride.OFF,
)
