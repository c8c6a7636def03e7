package com.melderia.ui.mobile

import androidx.compose.material3.SnackbarHostState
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
