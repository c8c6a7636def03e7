/*
 * Holds the auto-join flag given at construction and passes it to settingsStore when invoked.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal class VoiceAutoJoinSaver(
    private val container: AppContainer,
    private val enabled: Boolean,
) {
    suspend operator fun invoke() {
        container.settingsStore.saveVoiceAutoJoin(enabled)
    }
}
