/*
 * Suspends while the container's settings store saves the voice AGC flag.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

suspend fun saveVoiceAgc(container: AppContainer, enabled: Boolean) {
    container.settingsStore.saveVoiceAgc(enabled)
}
