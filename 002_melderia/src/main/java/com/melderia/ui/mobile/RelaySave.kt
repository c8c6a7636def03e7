/*
 * Turns the relay's status flow into a save-or-cancel action and draws that action as an icon
 * button. rememberRelaySave yields null when the container has no relay or the status is null, so
 * callers show no button in those cases. Otherwise each new status value builds a fresh click
 * handler. RelaySaveButton runs that handler and then onInteract, and it shows a progress ring
 * with a close icon while saving, or a download icon otherwise.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.relay.RelayManager
import com.melderia.relay.RelayStatus
import com.melderia.relay.SaveTarget
import com.melderia.ui.theme.AppColors

/**
 * Saves the room's current relay file from the app itself; a click while saving cancels the save.
 */
@Composable
fun rememberRelaySave(container: AppContainer): RelaySaveAction? {
    val relay = container.relay ?: return null
    val savePicker = rememberSavePicker(container)
    val status by relay.status.collectAsStateWithLifecycle()
    // A null status ends here too, so a relay that exists but has no status yet still gives no
    // action.
    val current = status ?: return null

    val saving = current.saving
    val fraction = current.fraction
    // Keyed on the status snapshot, so the lambda is rebuilt whenever saving or fileName change
    // and never acts on a stale value.
    val onClick = remember(current, relay, savePicker) {
        {
            if (current.saving) {
                relay.cancelSave()
            } else {
                // The callback passes the chosen target to relay.save under the same file name
                // that was offered to the picker.
                savePicker(current.fileName) { target -> relay.save(current.fileName, target) }
            }
        }
    }
    return RelaySaveAction(saving = saving, fraction = fraction, onClick = onClick)
}

@Composable
fun RelaySaveButton(
    action: RelaySaveAction,
    onInteract: () -> Unit,
    tint: Color = Color.White,
) {
    // The action always runs before onInteract, in this order.
    val onClick = remember(action, onInteract) {
        {
            action.onClick()
            onInteract()
        }
    }
    IconButton(onClick = onClick, modifier = Modifier.testTag("relay_save")) {
        if (action.saving) {
            Box(contentAlignment = Alignment.Center) {
                // Progress is handed over as a lambda, so the indicator reads action.fraction when
                // it draws; keying on action swaps the lambda when a new action arrives.
                val fraction = remember(action) { { action.fraction } }
                CircularProgressIndicator(
                    progress = fraction,
                    color = AppColors.accent,
                    strokeWidth = 2.5.dp,
                    trackColor = tint.copy(alpha = 0.2f),
                    modifier = Modifier.size(28.dp),
                )
                // A 16 dp close icon centred inside the 28 dp ring marks the button as a cancel
                // while a save is running.
                Icon(
                    Icons.Filled.Close,
                    contentDescription = action.label,
                    tint = tint,
                    modifier = Modifier.size(16.dp),
                )
            }
        } else {
            Icon(
                Icons.Filled.Download,
                contentDescription = action.label,
                tint = tint,
            )
        }
    }
}
