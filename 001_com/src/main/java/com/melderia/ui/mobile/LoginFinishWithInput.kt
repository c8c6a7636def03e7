package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState
import com.melderia.AppContainer
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Signs in to AniList with [input]: the fragment the callback page posted, a pasted redirect
 * address or a bare token. On success the login screen's [page] goes back to its first part and
 * the AniList screen takes the login screen's place; a failure is shown in [err].
 */
internal fun loginFinishWithInput(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    status: MutableState<String?>,
    container: AppContainer,
    nav: Navigator,
    page: MutableState<String?>,
    input: String,
) {
    scope.launch {
        busy.value = true
        err.value = null
        status.value = "Signing in…"
        try {
            container.anilist.signInWithFragmentOrToken(input)
            // Sign-in looks again only at an episode playing; this also clears a SignedOut left by a rejected token.
            container.anilist.refresh()
            status.value = null
            page.value = null
            nav.back()
            nav.push(Screen.AniList)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            status.value = null
            err.value = e.message ?: "Sign-in failed"
        } finally {
            busy.value = false
        }
    }
}
