/*
 * Collects emitted screens and, for any screen except Player, resets the stack to Home then Player
 * before opening it.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melderia.ui.nav.Screen
import kotlinx.coroutines.flow.FlowCollector

internal class ClassicPlayerStackCollector(private val stack: SnapshotStateList<Screen>) : FlowCollector<Screen> {
    override suspend fun emit(screen: Screen) {
        when (screen) {
            // Emitting Player leaves both the stack and ClassicWindows untouched.
            Screen.Player -> Unit
            else -> {
                stack.clear(); stack.addAll(listOf(Screen.Home, Screen.Player)); ClassicWindows.open(screen)
            }
        }
    }
}
