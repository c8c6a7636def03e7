/*
 * Adds one lazy-list item per room user, working out each row's speaking, voice-mute and blocked
 * flags from the voice, room, settings and blocked-user states, then passing them to PersonRow.
 * The states are read through delegates, so each item reads their current values when it composes.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.melderia.AppContainer
import com.melderia.data.AppSettings
import com.melderia.syncplay.RoomState
import com.melderia.syncplay.RoomUser
import com.melderia.voice.VoiceUiState
import com.melderia.voice.peerPrefs

/** One [PersonRow] per room user in the people table. */
internal fun LazyListScope.roomUsersListItems(
    items: List<RoomUser>,
    container: AppContainer,
    me: RoomUser,
    voiceUiState: State<VoiceUiState>,
    roomState: State<RoomState>,
    settingsState: State<AppSettings>,
    blockedState: State<Collection<String>>,
    detailsState: MutableState<Boolean>,
) {
    val voiceUi by voiceUiState
    val room by roomState
    val settings by settingsState
    val blockedUsers by blockedState
    // Writes go through to detailsState, so every row shares one details flag.
    var details by detailsState
    // A row counts as speaking only when the voice UI is shown, a peer has this username and that
    // peer's participantId is in speakingIds; a missing peer or id gives false.
    items(items) { u ->
        val speaking = voiceUi.showUi &&
            voiceUi.peers.firstOrNull { it.username == u.name }
                ?.participantId?.let { it in voiceUi.speakingIds } == true
        // Own row never gets a mute toggle.
        val voiceMuted = if (voiceUi.showUi && u.name != room.username) {
            settings.peerPrefs(u.name).muted
        } else null
        val blocked = blockedUsers.contains(u.name)
        // Remembered per item so PersonRow keeps the same callback across recompositions.
        val setPersonDetails = remember { { details = true } }
        PersonRow(
            container = container,
            room = room,
            user = u,
            me = me,
            speaking = speaking,
            blocked = blocked,
            voiceMuted = voiceMuted,
            onOpenDetails = setPersonDetails,
        )
    }
}
