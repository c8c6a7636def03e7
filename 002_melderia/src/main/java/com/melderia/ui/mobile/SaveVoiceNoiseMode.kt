/*
 * Suspends while passing the chosen VoiceNoiseMode straight to the container's settings store.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.data.VoiceNoiseMode

suspend fun saveVoiceNoiseMode(container: AppContainer, mode: VoiceNoiseMode) {
    container.settingsStore.saveVoiceNoiseMode(mode)
}
