package com.melderia.ui.nav

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * A back stack of screens in snapshot state, so composables and snapshotFlow see [current] change.
 * The first screen of [stack] is its root and is never popped.
 */
class Navigator(private val stack: SnapshotStateList<Screen> = mutableStateListOf(Screen.Home)) {
    val current: Screen get() = stack.last()

    val canGoBack: Boolean get() = stack.size > 1

    fun push(screen: Screen) {
        if (current != screen) stack.add(screen)
    }

    fun back() {
        if (canGoBack) stack.removeAt(stack.lastIndex)
    }

    /** Pops back to the topmost [screen] on the stack; pushes it when it is not there. */
    fun popTo(screen: Screen) {
        val at = stack.lastIndexOf(screen)
        if (at < 0) push(screen) else while (stack.size > at + 1) stack.removeAt(stack.lastIndex)
    }

    /** Shows [screen] as a tab: the stack goes back to its root with [screen] on top. */
    fun switchTab(screen: Screen) {
        while (canGoBack) stack.removeAt(stack.lastIndex)
        push(screen)
    }
}
