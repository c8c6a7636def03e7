/*
 * Applies each emitted settings value to the container's live parts: sync, playlist, autosave,
 * locator, reporter and player fields are all overwritten on every emission, so the latest value
 * wins and no earlier one is merged in.
 */
package com.melderia

import com.melderia.data.AppSettings

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsCollector(
    private val container: AppContainer,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        container.sync.syncSettings = value.sync
        container.sync.showChat = value.showRoomChat
        container.playlist.autoReady = value.autoReadyOnLoad
        container.playlist.trustedDomains = value.trustedDomains
        container.playlist.onlySwitchToTrustedDomains = value.onlySwitchToTrustedDomains
        container.playlist.subtitleLanguages = value.playback.subtitleLanguages
        // Audio languages reach the player as a "set alang" command, not a field, so the command
        // is sent again on every emission.
        container.player.command(arrayOf("set", "alang", value.playback.audioLanguages))
        container.autosave.enabled = value.autosavePlaylists
        container.locator.preferredServer = value.preferredServer
        container.reporter.enabled = value.reportPlayback
        container.player.debugMode = value.playback.debugMode
        // The subtitle size kept by G / Shift+F.
        container.player.setSubtitleScale(value.playback.subtitleScale)
    }
}
