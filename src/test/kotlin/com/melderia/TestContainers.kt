package com.melderia

import com.melderia.data.desktopSettingsStore
import com.melderia.player.Player
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** A program whose settings, keys and caches stay in [home]: user.home points there while it is built. */
internal fun containerAt(home: File, scope: CoroutineScope, player: Player): AppContainer {
    val was = System.getProperty("user.home")
    return try {
        System.setProperty("user.home", home.path)
        AppContainer(desktopSettingsStore(home.apply { mkdirs() }, scope), "test", player)
    } finally {
        System.setProperty("user.home", was)
    }
}
