package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen
import kotlinx.coroutines.flow.FlowCollector

/**
 * Abre o player full-screen quando chega um pedido de reprodução novo.
 * Pedidos com número já atendido são ignorados.
 */
internal class PlayerRequestCollector(
    private val container: AppContainer,
    private val nav: Navigator,
) : FlowCollector<Int> {
    override suspend fun emit(request: Int) {
        // Counts at or below the handled number are dropped, so a replayed value never reopens the
        // player.
        if (request <= container.playlist.handledPlayerRequests) return
        // Recorded even when no push follows, so skipped requests are not retried later.
        container.playlist.handledPlayerRequests = request
        // Com a janela de PIP ativa, não empilha outro player.
        val pipVisivel = pictureInPictureWindow && PlayerPictureInPicture.active
        if (nav.current != Screen.Player && nav.current !is Screen.Search && !pipVisivel) {
            nav.push(Screen.Player)
        }
    }
}
