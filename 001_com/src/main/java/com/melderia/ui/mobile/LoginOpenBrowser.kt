/*
 * Starts AniList sign-in: it builds the authorize URL, launches loginWaiter as a child coroutine
 * to collect the callback, then asks the platform to open the URL.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.melderia.AppContainer
import com.melderia.media.anilist.AniListClient
import com.melderia.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.openLoginBrowser(
    scope: CoroutineScope,
    anilist: AniListClient,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    status: MutableState<String?>,
    container: AppContainer,
    nav: Navigator,
    page: MutableState<String?>,
    uriHandler: UriHandler,
) {
    val url = anilist.authorizeUrl()
    // Launched in the receiver scope; the scope parameter is only passed through to loginWaiter.
    val waiter = launch { loginWaiter(scope, busy, err, status, container, nav, page) }
    runCatching { uriHandler.openUri(url) }.onFailure { error ->
        waiter.cancel()
        // Clearing status first means loginWaiter's timeout branch, which checks status, does not
        // also write err.
        status.value = null
        err.value = "Couldn't open browser: ${error.message}"
    }
}
