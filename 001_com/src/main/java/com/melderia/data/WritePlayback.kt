/*
 * Copies the playback settings from a PlaybackPrefs snapshot into their preferences keys,
 * overwriting each key so the group is written together in one edit. No value is clamped here
 * except the subtitle language fallback.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writePlayback(prefs: PlaybackPrefs) {
    this[SettingsStore.Keys.hwdec] = prefs.hardwareDecoding
    this[SettingsStore.Keys.hdmiPassthrough] = prefs.hdmiPassthrough
    this[SettingsStore.Keys.pip] = prefs.pictureInPicture
    this[SettingsStore.Keys.stayConnectedMinimized] = prefs.stayConnectedMinimized
    this[SettingsStore.Keys.alang] = prefs.audioLanguages
    this[SettingsStore.Keys.slang] = prefs.subtitleLanguages
    this[SettingsStore.Keys.seekStep] = prefs.seekStepSeconds
    this[SettingsStore.Keys.controlsHide] = prefs.controlsHideSeconds
    this[SettingsStore.Keys.tvPlayerScale] = prefs.tvPlayerScale
    this[SettingsStore.Keys.autoSkipAlone] = prefs.autoSkipAlone
    this[SettingsStore.Keys.skipButton] = prefs.showSkipButton
    this[SettingsStore.Keys.detectSkips] = prefs.detectSkips
    this[SettingsStore.Keys.detectAnyNetwork] = prefs.detectOnAnyNetwork
    this[SettingsStore.Keys.subScale] = prefs.subtitleScale
    // The subtitle override enum is stored by its name string, so renaming a constant changes the
    // stored value.
    this[SettingsStore.Keys.subOverride] = prefs.subtitleOverride.name
    this[SettingsStore.Keys.lowEndPerformance] = prefs.lowEndPerformance
    this[SettingsStore.Keys.showPlaybackStats] = prefs.showPlaybackStats
    this[SettingsStore.Keys.debugMode] = prefs.debugMode
    this[SettingsStore.Keys.onlineSubtitlesSearch] = prefs.onlineSubtitlesSearch
    // Online subtitle settings are also written by single-purpose helpers. Here a blank language
    // becomes "en", but, unlike writeOnlineSubtitlesLanguage, the value is neither trimmed nor
    // lowercased.
    this[SettingsStore.Keys.onlineSubtitlesLanguage] = prefs.onlineSubtitlesLanguage.ifBlank { "en" }
}
