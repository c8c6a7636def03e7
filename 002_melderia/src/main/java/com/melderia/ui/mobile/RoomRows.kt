/*
 * Renders one row of a room's people list from a RoomUser, comparing it with me and with the
 * room's record of my own file. The row reads the user's readiness, name, open file and duration,
 * while speaking, blocked and voiceMuted come from the caller. A non-null voiceMuted adds volume
 * and mute controls, which read the peer's saved volume from settings and write through
 * container.voice.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melderia.AppContainer
import com.melderia.syncplay.RoomState
import com.melderia.syncplay.RoomUser
import com.melderia.ui.chat.formatChatTimestamp
import com.melderia.ui.theme.AppColors
import com.melderia.voice.peerPrefs
import com.melderia.voice.steppedVoiceVolume
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt

internal fun setPeopleDetails(state: MutableState<Boolean>, on: Boolean) {
    state.value = on
}

/**
 * One viewer: ready dot, name (operators and me marked), and the file they have open; the
 * details add its size and length.
 */
@Composable
internal fun PersonRow(
    container: AppContainer,
    room: RoomState,
    user: RoomUser,
    me: RoomUser,
    speaking: Boolean,
    blocked: Boolean,
    voiceMuted: Boolean?,
    onOpenDetails: () -> Unit,
) {
    // isReady has three values. null gets the dim colour here and an empty ready label below, so
    // the second line then shows only the file.
    val dot = when (user.isReady) {
        true -> AppColors.ready
        false -> AppColors.notReady
        null -> AppColors.textDim
    }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpenDetails).padding(vertical = 6.dp).testTag("person_${user.name}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).background(dot, CircleShape))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            val marks = listOfNotNull(
                "you".takeIf { user.name == me.name },
                "operator".takeIf { user.isController },
                "speaking".takeIf { speaking },
                "muted".takeIf { voiceMuted == true },
                "blocked".takeIf { blocked },
            )
            Text(
                user.name + if (marks.isEmpty()) "" else " (${marks.joinToString()})",
                fontWeight = if (user.name == me.name) FontWeight.Bold else null,
            )
            val file = user.file
            val ready = when (user.isReady) { true -> "Ready"; false -> "Not ready"; null -> "" }
            // The duration is added only when positive, so a zero length shows the file name
            // alone.
            val detail = when {
                file == null -> "No file open"
                user.duration > 0 -> "$file · ${formatChatTimestamp(user.duration)}"
                else -> file
            }
            // Empty parts are filtered out before joining. A user with null isReady and no file
            // therefore shows just "No file open", with no leading separator.
            Text(listOf(ready, detail).filter { it.isNotEmpty() }.joinToString(" · "),
                color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
            if (file != null && user.name != me.name) {
                val mine = room.me?.file
                if (mine != null && !com.melderia.syncplay.Filenames.same(mine, file)) {
                    Text("Another file than yours", color = AppColors.notReady, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // Voice, for another person: their volume here (0–200 %, by quarters) and mute.
        if (voiceMuted != null) {
            // Read from settings on each composition, so the percentage follows every change.
            val volume = container.settings.collectAsStateWithLifecycle().value.peerPrefs(user.name).volume
            // The middle entry has up = null, so it is a plain label; the other two pass false or
            // true to steppedVoiceVolume. Example: a volume of 1.0 reads "100%".
            listOf("−" to false, "${(volume * 100).roundToInt()}%" to null, "+" to true).forEach { (label, up) ->
                Text(label, color = AppColors.textDim, style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(start = 6.dp).then(
                        if (up == null) Modifier else Modifier.clickable { container.voice.setPeerVolume(user.name, steppedVoiceVolume(volume, up)) }
                            .testTag(if (up) "voice_louder_${user.name}" else "voice_quieter_${user.name}"),
                    ))
            }
            // Sends the opposite of the current state, so the label flips once the caller passes
            // in the new voiceMuted.
            Text(if (voiceMuted) "Unmute" else "Mute", color = AppColors.textDim, style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(start = 6.dp).clickable { container.voice.setPeerMuted(user.name, !voiceMuted) }
                    .testTag("voice_mute_${user.name}"))
        }
    }
}
