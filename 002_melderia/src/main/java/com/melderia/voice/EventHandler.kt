/*
 * Lets a Syncplay event be passed, as a call, to controller.onEvent.
 */
package com.melderia.voice

import com.melderia.syncplay.SyncplayEvent

private class EventHandler(private val controller: VoiceController) {
    suspend operator fun invoke(event: SyncplayEvent) = controller.onEvent(event)
}
