/*
 * Draws a screen's header row and a search button meant for its action slot. The row reads
 * nav.canGoBack on each composition to pick either a back button that calls onBack (nav.back() by
 * default) or a small spacer. The title then takes all the remaining width, which pushes whatever
 * action draws to the right end.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melderia.ui.nav.Navigator

/** A screen's top bar: back (when there is somewhere to go back to; [onBack] does it), the title, then [action]. */
@Composable
fun MobileTopBar(title: String, nav: Navigator, onBack: () -> Unit = { nav.back() }, action: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button appears only while the navigator reports somewhere to go back to.
        // Otherwise an 8 dp spacer keeps the title off the edge.
        if (nav.canGoBack) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("top_back")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        } else {
            Spacer(Modifier.width(8.dp))
        }
        // weight(1f) gives the title whatever width the back button and the action leave. A long
        // title is therefore cut to one line with an ellipsis instead of pushing the action off
        // screen.
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
        )
        action()
    }
}

/** The search button of a top bar. */
@Composable
fun TopSearchButton(onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.testTag("top_search")) {
        Icon(Icons.Filled.Search, contentDescription = "Search")
    }
}
