/*
 * Holds a voice output gain value and passes it unchanged to settingsStore when invoked.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal class VoiceOutputGainSaver(
    private val container: AppContainer,
    private val gain: Float,
) {
    suspend operator fun invoke() {
        container.settingsStore.saveVoiceOutputGain(gain)
    }
}
