/*
 * Compose effect result that clears DesktopPlayerInput.input on disposal, but only while that
 * field still holds this same State.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class PlayerInputDisposable(
    private val latest: State<PlayerInput?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check stops a newer registration from being wiped by this older effect's
        // disposal.
        if (DesktopPlayerInput.input === latest) {
            DesktopPlayerInput.input = null
        }
    }
}
