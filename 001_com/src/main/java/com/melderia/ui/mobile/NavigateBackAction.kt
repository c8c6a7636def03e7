/*
 * Wraps the back call as a no-argument callback that captures the open location, the navigator and
 * the editing, path and open-id Compose states, and passes them along on each invocation.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState

import com.melderia.network.NetworkLocation
import com.melderia.ui.nav.Navigator

internal class NavigateBackAction(
    private val open: NetworkLocation,
    private val nav: Navigator,
    private val editing: MutableState<String?>,
    private val path: MutableState<String>,
    private val openId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        back(open, nav, editing, path, openId)
    }
}
