package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen
import com.melderia.ui.shared.AnimeListIcons
import com.melderia.ui.shared.HomeCardKind
import com.melderia.ui.theme.AppColors

/** Anime lists: a card a list service, leading to its sign-in or, signed in, to its hub. */
@Composable
fun MobileAnimeListsScreen(container: AppContainer, nav: Navigator) {
    val settings by container.settings.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().testTag("anime_lists")) {
        MobileTopBar("Anime lists", nav)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(HomeCardGap),
        ) {
            // Once ui/shared/HomeCards.kt builds, animeListCards(container, nav, false) gives these cards.
            if (container.mal.client.configured) {
                val user = settings.mal?.userName
                StatusCard(
                    AnimeListIcons.myAnimeList, "MyAnimeList",
                    if (user != null) "Signed in as $user · your list follows what you watch" else "Keep your anime list up to date as you watch",
                    if (user != null) AppColors.ready else null, { nav.push(if (user == null) Screen.MalLogin else Screen.Mal) },
                    Modifier.fillMaxWidth().testTag(HomeCardKind.MAL.tag),
                )
            } else NotAvailableYet("MyAnimeList")
            // AniList's card goes here.
        }
    }
}
