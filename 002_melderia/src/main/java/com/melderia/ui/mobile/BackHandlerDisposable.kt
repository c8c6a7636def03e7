/*
 * Compose effect result that removes its DesktopBack entry once the effect is disposed.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.DisposableEffectResult

internal class BackHandlerDisposable(private val entry: DesktopBack.Entry) : DisposableEffectResult {
    override fun dispose() {
        DesktopBack.remove(entry)
    }
}
