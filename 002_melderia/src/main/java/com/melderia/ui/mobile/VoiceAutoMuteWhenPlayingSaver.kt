/*
 * Keeps one auto-mute-when-playing flag and, when invoked from a coroutine, hands it to
 * settingsStore.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal class VoiceAutoMuteWhenPlayingSaver(
    private val container: AppContainer,
    private val enabled: Boolean,
) {
    suspend operator fun invoke() {
        container.settingsStore.saveVoiceAutoMuteWhenPlaying(enabled)
    }
}
