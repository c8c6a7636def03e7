/*
 * Holds the join/leave sounds flag and passes it to settingsStore when invoked from a coroutine.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal class VoiceJoinLeaveSoundsSaver(
    private val container: AppContainer,
    private val enabled: Boolean,
) {
    suspend operator fun invoke() {
        container.settingsStore.saveVoiceJoinLeaveSounds(enabled)
    }
}
