package com.melderia.desktop

import androidx.compose.runtime.snapshotFlow
import com.melderia.ui.mobile.DesktopPlayerInput

/** Leave fullscreen when the player input goes away. */
internal suspend fun watchPlayerInput(fullscreen: Fullscreen) {
    // snapshotFlow emits only on change, so fullscreen is left once per close; an input already
    // absent at start also forces it off.
    snapshotFlow { DesktopPlayerInput.input != null }
        .collect { open -> if (!open) fullscreen.set(false) }
}
