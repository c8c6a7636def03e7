/*
 * Holds a voice input gain value and passes it unchanged to settingsStore when invoked.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal class VoiceInputGainSaver(
    private val container: AppContainer,
    private val gain: Float,
) {
    suspend operator fun invoke() {
        container.settingsStore.saveVoiceInputGain(gain)
    }
}
