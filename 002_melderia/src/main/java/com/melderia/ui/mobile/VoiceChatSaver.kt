/*
 * Holds a voice chat on/off flag and saves it through settingsStore when invoked.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal class VoiceChatSaver(
    private val container: AppContainer,
    private val enabled: Boolean,
) {
    suspend operator fun invoke() {
        container.settingsStore.saveVoiceChat(enabled)
    }
}
