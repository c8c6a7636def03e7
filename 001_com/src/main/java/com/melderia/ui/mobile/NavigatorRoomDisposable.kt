/*
 * Disposal result that pops the navigator back to Room when the effect is disposed.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.DisposableEffectResult
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen

internal class NavigatorRoomDisposable(private val nav: Navigator) : DisposableEffectResult {
    override fun dispose() { nav.popTo(Screen.Room) }
}
