/*
 * Shows the security prompt that the container's SecurityPrompts currently exposes as a Material 3
 * alert dialog, and sends each button press or dismissal back as a SecurityAnswer. The pending
 * prompt is collected as state, and nothing is drawn while it is null. Every answer goes through
 * answerPrompt, together with the same Pending object that was shown.
 */
package com.melderia.ui.mobile

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.SecurityAnswer
import com.melderia.SecurityPrompts

/**
 * Shows the security prompt currently waiting on [SecurityPrompts.current] as a Compose dialog and
 * answers it through the container's [SecurityPrompts]. When the question offers a "never ask" label,
 * an extra button for that answer is shown next to the confirm button.
 */
@Composable
fun MobileSecurityPromptDialog(container: AppContainer) {
    // Collection follows the lifecycle, so the dialog recomposes whenever current emits a new
    // value.
    val pending by container.securityPrompts.current.collectAsStateWithLifecycle()
    val prompt = pending ?: return
    val question = prompt.question

    // Tapping outside the dialog or pressing back counts as CANCEL, the same as the cancel button.
    AlertDialog(
        modifier = Modifier.testTag("security_prompt"),
        onDismissRequest = { answerPrompt(container, prompt, SecurityAnswer.CANCEL) },
        title = { Text(question.title) },
        text = { Text(question.text) },
        confirmButton = {
            val neverAsk = question.neverAsk
            if (neverAsk != null) {
                // The never-ask button shares the confirm slot and is placed before the confirm
                // button.
                TextButton(
                    modifier = Modifier.testTag("security_never_ask"),
                    onClick = { answerPrompt(container, prompt, SecurityAnswer.NEVER_ASK) },
                ) { Text(neverAsk) }
            }
            TextButton(
                modifier = Modifier.testTag("security_confirm"),
                onClick = { answerPrompt(container, prompt, SecurityAnswer.CONFIRM) },
            ) { Text(question.confirm) }
        },
        dismissButton = {
            TextButton(
                modifier = Modifier.testTag("security_cancel"),
                onClick = { answerPrompt(container, prompt, SecurityAnswer.CANCEL) },
            ) { Text(question.cancel) }
        },
    )
}

/**
 * The Pending object captured during composition is passed on, so the answer goes to the prompt
 * that was displayed.
 */
private fun answerPrompt(
    container: AppContainer,
    prompt: SecurityPrompts.Pending,
    answer: SecurityAnswer,
) {
    container.securityPrompts.answer(prompt, answer)
}
