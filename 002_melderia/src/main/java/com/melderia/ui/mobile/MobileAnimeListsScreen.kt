package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melderia.AppContainer
import com.melderia.ui.nav.Navigator
import com.melderia.ui.shared.animeListCards

/** Anime lists: a card a list service, leading to its sign-in or, signed in, to its hub. */
@Composable
fun MobileAnimeListsScreen(container: AppContainer, nav: Navigator) {
    Column(Modifier.fillMaxSize().testTag("anime_lists")) {
        MobileTopBar("Anime lists", nav)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(HomeCardGap),
        ) {
            animeListCards(container, nav, false).forEach { card ->
                StatusCard(card.icon, card.title, card.detail, card.dot, card.onClick, Modifier.fillMaxWidth().testTag(card.kind.tag))
            }
            if (!container.mal.client.configured) NotAvailableYet("MyAnimeList")
            if (!container.anilist.client.configured) NotAvailableYet("AniList")
        }
    }
}
