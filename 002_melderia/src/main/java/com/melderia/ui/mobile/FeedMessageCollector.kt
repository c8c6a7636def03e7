package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.melderia.AppContainer
import com.melderia.sync.FeedMessage
import com.melderia.syncplay.ConnectionStatus
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// Escuta as mensagens do feed e mostra cada uma como toast.
// Não mostra nada enquanto a tela atual for o player.
internal class FeedMessageCollector(
    private val showing: Ref.ObjectRef<Job?>,
    private val nav: Navigator,
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : FlowCollector<FeedMessage> {
    override suspend fun emit(msg: FeedMessage) {
        // Substitui o toast atual em vez de enfileirar.
        showing.element?.cancel()
        // Returns after the cancel, so a message arriving on the player still clears any earlier
        // toast.
        if (nav.current == Screen.Player) return
        // Na tela de conexão, ignora mensagens sem remetente enquanto a sala
        // não estiver conectada.
        if (nav.current == Screen.SyncplayConnect && msg.from == null &&
            container.sync.room.value.status != ConnectionStatus.CONNECTED) return
        // The job is kept so the next message, or opening the player, can cancel this toast.
        showing.element = scope.launch {
            // A null sender shows the bare text; otherwise it is prefixed, e.g. "a: hi".
            val txt = msg.from?.let { "$it: ${msg.text}" } ?: msg.text
            snackbar.showSnackbar(txt)
        }
    }
}

/** The room's messages as a snackbar at the foot of the window's screens, the player's aside. */
@Composable
internal fun RoomFeedSnackbar(container: AppContainer, nav: Navigator) {
    val snackbar = remember { SnackbarHostState() }
    val showing = remember { Ref.ObjectRef<Job?>() }
    LaunchedEffect(Unit) { container.sync.feed.collect(FeedMessageCollector(showing, nav, container, this, snackbar)) }
    LaunchedEffect(Unit) { collectScreenChanges(nav, showing) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) { SnackbarHost(snackbar) }
}
