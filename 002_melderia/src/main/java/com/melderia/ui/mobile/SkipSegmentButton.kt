/*
 * Shows a button over the video for as long as container.skips.prompt holds a value, labelled with
 * that prompt's label. A click calls skip on the same service.
 */
package com.melderia.ui.mobile

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import com.melderia.AppContainer

/** "Skip opening" over the video while the skip service offers a segment; a click jumps past it. */
@Composable
fun SkipSegmentButton(container: AppContainer, modifier: Modifier = Modifier) {
    val prompt by container.skips.prompt.collectAsState()
    // A null prompt returns before anything is drawn, so the button disappears as soon as no
    // segment is offered.
    val shown = prompt ?: return
    Button(
        onClick = { container.skips.skip() },
        modifier = modifier.testTag("skip_segment"),
        colors = ButtonDefaults.buttonColors(containerColor = Color.Black.copy(alpha = 0.7f), contentColor = Color.White),
    ) {
        Text(shown.label)
    }
}
