/*
 * Holds a join/leave volume value and passes it unchanged to settingsStore when invoked.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal class VoiceJoinLeaveVolumeSaver(
    private val container: AppContainer,
    private val volume: Float,
) {
    suspend operator fun invoke() {
        container.settingsStore.saveVoiceJoinLeaveVolume(volume)
    }
}
