/*
 * When Player is emitted, goes back once and then shows the player window; other screens are
 * ignored.
 */
package com.melderia.ui.mobile

import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen
import kotlinx.coroutines.flow.FlowCollector

internal class RoomNavCollector(private val nav: Navigator) : FlowCollector<Screen> {
    override suspend fun emit(screen: Screen) { if (screen == Screen.Player) { nav.back(); ClassicWindows.showPlayer() } }
}
