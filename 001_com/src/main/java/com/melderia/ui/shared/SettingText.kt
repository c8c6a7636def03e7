package com.melderia.ui.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.delay

internal const val SETTING_SAVE_DELAY_MS = 400L

const val SYNCPLAY_PLAIN_TEXT_SETTING = "Connect without encryption when a Syncplay server doesn't offer it"

const val SYNCPLAY_PLAIN_TEXT_NOTE = "Off asks first. Without encryption the room, chat and your server password's hash travel unencrypted"

/**
 * Editable text state for a setting. Edits are saved through [onSave] after a short pause,
 * and any pending edit is saved when the composable leaves the composition. An external
 * change of [value] replaces the text only if the user has no unsaved edit.
 */
@Composable
fun rememberSavedText(value: String, onSave: (String) -> Unit): MutableState<String> {
    val text = remember { mutableStateOf(value) }
    val saved = remember { mutableStateOf(value) }
    // Lets the delayed save and the dispose flush call the latest onSave without restarting either
    // effect.
    val save = rememberUpdatedState(onSave)

    LaunchedEffect(value) {
        // An unsaved edit survives an external change.
        if (text.value == saved.value) text.value = value
        saved.value = value
    }
    // Keyed on the text, so each edit cancels the pending delay; only text left unchanged for 400
    // ms is saved.
    LaunchedEffect(text.value) {
        if (text.value == saved.value) return@LaunchedEffect
        delay(SETTING_SAVE_DELAY_MS)
        saved.value = text.value
        save.value(text.value)
    }
    DisposableEffect(Unit) {
        onDispose {
            // Leaving cancels the pending delayed save, so flush it here.
            if (text.value != saved.value) {
                saved.value = text.value
                save.value(text.value)
            }
        }
    }

    return text
}
