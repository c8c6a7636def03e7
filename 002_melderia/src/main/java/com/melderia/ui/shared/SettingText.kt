package com.melderia.ui.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

/** How long the text must stay unchanged before it is saved */
const val SETTING_SAVE_DELAY_MS = 400L

/**
 * Text state for a setting field: edits are saved after a pause, and outside changes
 * to [value] are taken over without losing what the user is typing
 */
@Composable
fun rememberSavedText(
    value: String,
    onSave: (String) -> Unit
): MutableState<String> {
    val text = remember { mutableStateOf(value) }
    // Last value known to be stored; text differing from it means unsaved typing.
    var saved by remember { mutableStateOf(value) }

    // Always the newest callback
    val currentOnSave by rememberUpdatedState(onSave)

    // Take over an outside change only while nothing unsaved has been typed;
    // otherwise the user's text is kept
    LaunchedEffect(value) {
        if (text.value == saved) text.value = value
        saved = value
    }

    // Save once the text has been quiet for a while
    LaunchedEffect(text.value) {
        if (text.value == saved) return@LaunchedEffect
        // Each keystroke changes text.value, cancelling this effect and restarting the wait, so
        // typing every 200 ms never saves until a 400 ms pause.
        delay(SETTING_SAVE_DELAY_MS)
        // Set before the callback so the echo of the new value and disposal see nothing pending.
        saved = text.value
        currentOnSave(text.value)
    }

    // Pending text is saved when the field leaves the screen
    DisposableEffect(Unit) {
        onDispose {
            // onDispose cannot wait, so pending text is saved at once.
            if (text.value != saved) currentOnSave(text.value)
        }
    }

    return text
}
