/*
 * Waits for the AniList sign-in callback fragment, then either finishes login with it or reports a
 * timeout.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import com.melderia.AppContainer
import com.melderia.tracking.AniListCallbackServer
import com.melderia.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope

internal suspend fun loginWaiter(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    status: MutableState<String?>,
    container: AppContainer,
    nav: Navigator,
    page: MutableState<String?>,
) {
    // Any exception from awaitFragment, cancellation included, becomes null here.
    val fragment = runCatching { AniListCallbackServer.awaitFragment() }.getOrNull()
    if (fragment != null) {
        loginFinishWithInput(scope, busy, err, status, container, nav, page, fragment)
    } else if (status.value != null) {
        // Reported only while status is still set; a cleared status means another path has already
        // ended this attempt.
        status.value = null
        err.value = "Sign-in timed out or was cancelled."
    }
}
