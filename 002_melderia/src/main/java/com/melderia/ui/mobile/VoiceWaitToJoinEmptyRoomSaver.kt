/*
 * Keeps one wait-to-join-empty-room flag and, when invoked from a coroutine, hands it to
 * settingsStore.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal class VoiceWaitToJoinEmptyRoomSaver(
    private val container: AppContainer,
    private val enabled: Boolean,
) {
    suspend operator fun invoke() {
        container.settingsStore.saveVoiceWaitToJoinEmptyRoom(enabled)
    }
}
