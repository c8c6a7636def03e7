/*
 * Shows release notes in two places: a scrolling changelog screen that renders every catalog entry
 * as a card, and a dashboard card for one version the user hasn't seen yet. The screen labels the
 * entry that ReleaseNotes.of returns for the installed version. The dashboard card reads
 * lastSeenVersion from the collected settings and asks WhatsNew.cardVersion which version to show,
 * if any. Tapping the card or its close button calls seen, which stores that version as last seen.
 * Because the card collects settings, the stored value feeds back into the next cardVersion
 * decision.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen
import com.melderia.ui.theme.AppColors
import com.melderia.ui.theme.SurfaceInk
import com.melderia.update.ReleaseNote
import com.melderia.update.ReleaseNotes
import com.melderia.update.WhatsNew
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The "What's new" changelog screen. It lists every entry of the
 * ReleaseNotes catalog, marks the installed version, and links out to
 * the full changelog online.
 */
@Composable
fun MobileWhatsNewScreen(
    container: AppContainer,
    nav: Navigator,
) {
    // CompositionLocals can only be read during composition, so the handler is captured here for
    // the button's click lambda to use later.
    val uriHandler = LocalUriHandler.current
    Column(Modifier.fillMaxSize()) {
        MobileTopBar(title = "What's new", nav = nav)
        // Only this Box scrolls, so the top bar above it stays fixed while the list moves.
        Box(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The max width is applied before fillMaxWidth, so the column fills the width but
            // stops at 720 dp. In a 1000 dp window it is 720 dp wide and centred by the Box; on a
            // 360 dp phone it takes the full 360 dp, less 16 dp padding on each side.
            Column(
                Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxWidth()
                    .padding(16.dp)
                    .testTag("whats_new"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // When ReleaseNotes.of returns null for the installed version, no note equals it
                // and no card gets the label.
                ReleaseNotes.all.forEach { note ->
                    ReleaseNoteCard(note, current = note == ReleaseNotes.of(container.appVersion))
                }
                TextButton(
                    onClick = { uriHandler.openUri("https://app.example/changelog/") },
                    modifier = Modifier.testTag("all_patch_notes"),
                ) { Text("All patch notes →") }
            }
        }
    }
}

@Composable
private fun ReleaseNoteCard(note: ReleaseNote, current: Boolean) {
    // Each tag carries the note's version, so every card can be found on its own.
    Card(
        modifier = Modifier.fillMaxWidth().testTag("release_${note.version}"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface, contentColor = AppColors.onSurface),
    ) {
        SurfaceInk {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text("Version ${note.version}", style = MaterialTheme.typography.titleMedium)
                    if (current) {
                        Spacer(Modifier.width(8.dp))
                        Text("This version", color = AppColors.accent, style = MaterialTheme.typography.labelMedium)
                    }
                    // The weighted spacer takes all width left after the title and optional label,
                    // which pushes the date to the right edge.
                    Spacer(Modifier.weight(1f))
                    Text(note.date, color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
                }
                // Each item becomes its own Text, so a note with no items shows only the header
                // row.
                note.items.forEach { line -> Text(line, style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }
}

/**
 * The dismissible dashboard card for release notes the user hasn't seen
 * yet. Tapping it opens the changelog and marks the version as seen; the
 * x only marks it as seen. On desktop the summary line isn't cut off.
 */
@Composable
fun WhatsNewCard(
    container: AppContainer,
    nav: Navigator,
    modifier: Modifier = Modifier,
    desktop: Boolean = false,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new settings value
    // recomposes the card.
    val settings by container.settings.collectAsStateWithLifecycle()
    // Either early return leaves the card out of the layout entirely, with no placeholder.
    val version = WhatsNew.cardVersion(settings.lastSeenVersion, container.appVersion)
        ?: return
    val note = ReleaseNotes.of(version) ?: return
    // The remember keys keep one lambda across recompositions and rebuild it when the container,
    // version or navigator changes, so it never marks an outdated version.
    val open = remember(container, version, nav) {
        {
            // seen only launches the save and returns at once, so navigation does not wait for the
            // write to finish.
            seen(container, version)
            nav.push(Screen.WhatsNew)
        }
    }
    Card(
        onClick = open,
        modifier = modifier.pointerHoverIcon(PointerIcon.Hand).testTag("whats_new_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface, contentColor = AppColors.onSurface),
    ) {
        SurfaceInk {
            Row(
                Modifier.padding(start = 16.dp, top = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative, so it has no content description and the title text
                // carries the meaning.
                Icon(
                    Icons.Filled.NewReleases,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = AppColors.accent,
                )
                Spacer(Modifier.width(14.dp))
                // The weight gives this column the width between the icon and the close button, so
                // the button stays at the end.
                Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
                    Text("What's new in $version", style = MaterialTheme.typography.titleMedium)
                    // With no items, firstOrNull().orEmpty() shows an empty line instead of
                    // failing. Off desktop, the summary is capped at two lines with an ellipsis.
                    Text(
                        note.items.firstOrNull().orEmpty(),
                        color = AppColors.textDim,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = if (desktop) Int.MAX_VALUE else 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // This button handles its own click, so a dismiss tap does not also trigger the
                // card's open action.
                IconButton(
                    onClick = { seen(container, version) },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand).testTag("whats_new_dismiss"),
                ) {
                    Icon(Icons.Filled.Close, contentDescription = "Dismiss")
                }
            }
        }
    }
}

/**
 * The save runs in the container's scope rather than a composition scope, so it can finish after
 * the card has left the screen. Callers ignore the returned Job.
 */
private fun seen(container: AppContainer, version: String): Job =
    container.scope.launch { container.settingsStore.saveLastSeenVersion(version) }
