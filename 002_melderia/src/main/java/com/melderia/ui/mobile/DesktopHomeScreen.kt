/*
 * Lays out the desktop home screen. A top bar carries search, settings and an exit button. Below,
 * in one scrolling column, come the update banner, the what's-new card, the status cards and one
 * recent-items row per server. The per-server lists are loaded in an effect keyed on the current
 * media source and kept in remembered state. They are fetched again each time the source changes,
 * and no shelves show until the first load finishes.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.media.CompositeMediaSource
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen
import com.melderia.ui.shared.ServerRecent
import com.melderia.ui.shared.homeCards
import com.melderia.ui.shared.recentByServer
import com.melderia.ui.theme.AppColors

/**
 * Home on the desktop: the top bar with search, settings and exit, the home cards as homeCards()
 * builds them, then one continue-watching and recently-added shelf per server.
 */
@Composable
fun DesktopHomeScreen(container: AppContainer, nav: Navigator) {
    val source by container.mediaSource.collectAsStateWithLifecycle()
    val serverRecents = remember { mutableStateOf<List<ServerRecent>>(emptyList()) }
    LaunchedEffect(source) {
        // Only a composite source is split by server; any other source, or null, leaves the list
        // empty, so no shelves appear.
        serverRecents.value = (source as? CompositeMediaSource)?.sources?.recentByServer().orEmpty()
    }
    Column(Modifier.fillMaxSize().testTag("home")) {
        MobileTopBar(title = "Home", nav = nav) {
            TopSearchButton { nav.push(Screen.Search()) }
            IconButton(onClick = { nav.push(Screen.Settings) }, modifier = Modifier.testTag("home_settings")) {
                Icon(Icons.Filled.Settings, contentDescription = "Settings")
            }
            // Exit calls container.exitApp() directly, with no confirmation step.
            OutlinedButton(
                onClick = { container.exitApp() },
                modifier = Modifier.padding(horizontal = 8.dp).testTag("home_exit_app"),
                content = DesktopHomeContent.exitButtonContent,
            )
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // One modifier shared by every card and error line keeps them the same width and
            // inset.
            val cards = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            UpdateBanner(container, cards)
            WhatsNewCard(container, nav, cards, desktop = true)
            homeCards(container, nav, false).forEach { card ->
                StatusCard(card.icon, card.title, card.detail, card.dot, card.onClick, cards.testTag(card.kind.tag))
            }
            // A server with items gets a wrapping 200 dp row; without items its error is shown if
            // it has one, and a server with neither is skipped.
            serverRecents.value.forEach { sr ->
                if (sr.items.isNotEmpty()) RecentRow(container, nav, sr.title, sr.items, sr.server, 200.dp, wrap = true)
                else sr.error?.let { Text("Couldn't load ${sr.server.displayName}: $it", cards, color = AppColors.error) }
            }
        }
    }
}
