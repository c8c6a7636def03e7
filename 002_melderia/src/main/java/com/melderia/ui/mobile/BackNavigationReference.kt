/*
 * Wraps the navigator's back call as a plain no-argument callback.
 */
package com.melderia.ui.mobile

import com.melderia.ui.nav.Navigator

private class BackNavigationReference(
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() = navigator.back()
}
