/*
 * Collects two flows from container.updates, the update state and a separate problem message, and
 * emits nothing when both are null. With a state the card shows the new version and a status line,
 * then a progress bar while downloading or installing, or else action buttons. With only a problem
 * it shows that text under a plain heading. The close button clears whichever of the two is shown,
 * and the download and install buttons appear only when updates.installer is non-null.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.ui.shared.readyButtonLabel
import com.melderia.ui.shared.updateStateLine
import com.melderia.ui.theme.AppColors
import com.melderia.ui.theme.SurfaceInk
import com.melderia.update.UpdateState

/**
 * Home's notice of a newer version (or of a failed check or install when there is no update to put
 * it on): what is happening, the next step (download, install, or the download page where this
 * build doesn't install its own updates) and an x that dismisses it. Draws nothing otherwise.
 */
@Composable
fun UpdateBanner(container: AppContainer, modifier: Modifier) {
    val updates = container.updates
    val state by updates.state.collectAsStateWithLifecycle()
    val problem by updates.problem.collectAsStateWithLifecycle()
    // Copied into a local val because a delegated property cannot be smart-cast; the null checks
    // and the is-checks below rely on this.
    val current = state
    // Both null: return before the Card, so no space is taken.
    if (current == null && problem == null) return
    Card(
        modifier = modifier.testTag("update_banner"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface, contentColor = AppColors.onSurface),
    ) {
        SurfaceInk {
            Row(Modifier.padding(start = 16.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.SystemUpdate, contentDescription = null, modifier = Modifier.size(28.dp), tint = AppColors.accent)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
                    // Problem-only case; problem is non-null here because of the early return, so
                    // orEmpty only satisfies the type.
                    if (current == null) {
                        Text("Updates", style = MaterialTheme.typography.titleMedium)
                        Text(problem.orEmpty(), color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
                        // Leaves the Column lambda so the version text and buttons are skipped.
                        return@Column
                    }
                    // From here current is smart-cast to non-null.
                    val update = current.update
                    Text("MeldeRia ${update.version} is available", style = MaterialTheme.typography.titleMedium)
                    Text(
                        updateStateLine(updates, current), color = AppColors.textDim, style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.testTag("update_state"),
                    )
                    when (current) {
                        is UpdateState.Downloading, is UpdateState.Installing -> {
                            // Reads progress from whichever of the two states this is; either may
                            // carry null.
                            val progress = (current as? UpdateState.Downloading)?.progress ?: (current as? UpdateState.Installing)?.progress
                            val bar = Modifier.fillMaxWidth().padding(top = 6.dp)
                            // Null progress gives an indeterminate bar; otherwise the bar is drawn
                            // at the given fraction.
                            if (progress == null) LinearProgressIndicator(bar) else LinearProgressIndicator(progress = { progress }, modifier = bar)
                        }
                        else -> Row {
                            // Ready with an installer offers the install button; any other state
                            // with an installer offers download; without one only the page link
                            // remains. Example: Failed with an installer shows "Try again" and
                            // "Download page".
                            if (updates.installer != null && current is UpdateState.Ready) {
                                TextButton(onClick = updates::restartToInstall, modifier = Modifier.testTag("update_install")) { Text(readyButtonLabel(updates)) }
                            } else if (updates.installer != null) {
                                // thenRestart = false only downloads; installing is left to the
                                // Ready state's button.
                                TextButton(onClick = { updates.download(thenRestart = false) }, modifier = Modifier.testTag("update_download")) {
                                    Text(if (current is UpdateState.Failed) "Try again" else "Download")
                                }
                            }
                            // The page link is shown in every non-progress state, whether or not
                            // an installer exists.
                            TextButton(onClick = { container.openUrl(update.pageUrl) }, modifier = Modifier.testTag("update_page")) { Text("Download page") }
                        }
                    }
                }
                // With no state the card is showing the problem, so that is what gets dismissed;
                // otherwise the update notice is.
                IconButton(
                    onClick = { if (current == null) updates.dismissProblem() else updates.dismiss() },
                    modifier = Modifier.testTag("update_dismiss"),
                ) {
                    // The icon is the button's only content, so it carries the description.
                    Icon(Icons.Filled.Close, contentDescription = "Dismiss")
                }
            }
        }
    }
}
