package com.melderia.ui.mobile

import androidx.compose.runtime.snapshotFlow
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class CollectScreenChanges(
    private val showing: Ref.ObjectRef<Job?>,
) : FlowCollector<Screen> {
    override suspend fun emit(value: Screen) {
        // Ao abrir o player, descarta o toast em exibição.
        if (value == Screen.Player) showing.element?.cancel()
    }
}

// Acompanha a tela atual do navegador e repassa cada troca ao coletor.
internal suspend fun collectScreenChanges(nav: Navigator, showing: Ref.ObjectRef<Job?>) {
    // snapshotFlow emits only when nav.current actually changes, so rereading the same screen
    // never cancels the toast again.
    snapshotFlow { nav.current }.collect(CollectScreenChanges(showing))
}
