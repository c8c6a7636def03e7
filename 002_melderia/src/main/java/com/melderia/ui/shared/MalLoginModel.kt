package com.melderia.ui.shared

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melderia.AppContainer
import com.melderia.media.mal.MalClient
import com.melderia.tracking.MalCallbackServer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The TV sign-in flow for MyAnimeList, whose redirect is `http://localhost:47821/mal-callback`.
 *
 * Two paths: [signInWithBrowser] (listen on the port with [MalCallbackServer], open the
 * browser, pick the code up automatically) and the in-page [onRedirect] (a fallback for when
 * the page navigates to the redirect and we can read the code straight out of the URL).
 */
class MalLoginModel(
    private val container: AppContainer,
    private val scope: CoroutineScope,
) {
    /** Currently running listener + exchange, so a second request doesn't double up. */
    private var job: Job? = null

    var busy by mutableStateOf(false)
        private set
    var status by mutableStateOf<String?>(null)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set

    private var verifier = ""
    private var state = ""

    val configured: Boolean get() = container.mal.client.configured

    /** Mint fresh PKCE + state values and return the authorize URL. */
    fun begin(): String {
        verifier = MalClient.newVerifier()
        state = MalClient.newState()
        error = null
        return container.mal.client.authorizeUrl(state, verifier)
    }

    /**
     * The one-button flow. Listens on the redirect port for the browser's callback, then opens
     * [open] with the authorize URL. [MalCallbackServer] waits for the redirect and hands back
     * the `code`, and we complete the token exchange here in the app.
     */
    fun signInWithBrowser(
        open: (String) -> Unit,
        onSignedIn: () -> Unit,
    ) {
        // Only one listener waits at a time, so a repeated tap never runs two code exchanges.
        job?.cancel()
        val url = begin()
        status = "Sign in on MyAnimeList's page in your browser, then come back here."

        // Captured now because a later begin() replaces state, and this listener must only accept
        // the callback for this attempt.
        val expected = state
        job = scope.launch {
            try {
                val code = MalCallbackServer().await(expected)
                finish(code, onSignedIn)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status = null
                error = e.message ?: "Sign-in failed"
            }
        }

        // The listener is launched first, so a failed open can cancel it and no listener is left
        // waiting.
        runCatching { open(url) }.onFailure {
            job?.cancel()
            status = null
            error = "Couldn't open a browser"
        }
    }

    /**
     * In-page fallback — returns `true` if this was our redirect and we handled it.
     * Validates the `state` (CSRF) before using the code.
     */
    fun onRedirect(url: String, onSignedIn: () -> Unit): Boolean {
        if (!url.startsWith(MalClient.REDIRECT_URI)) return false
        // A URL without '?' gives an empty query, which fails the state check.
        val q = MalCallbackServer.parseQuery(url.substringAfter('?', ""))

        when {
            // State is checked before error or code, so a stale or forged redirect is rejected
            // without acting on its contents.
            q["state"] != state -> error = "This sign-in is out of date; start again"
            q["error"] != null -> error = "Sign-in was cancelled"
            q["code"].isNullOrEmpty() -> error = "MyAnimeList didn't send a sign-in code"
            else -> scope.launch { finish(q.getValue("code"), onSignedIn) }
        }
        // Any redirect with our prefix is consumed, even when it only sets an error.
        return true
    }

    internal suspend fun finish(code: String, onSignedIn: () -> Unit) {
        busy = true
        status = "Signing in…"
        try {
            // The verifier must be the one behind the authorize URL, so a begin() before this runs
            // breaks the exchange.
            container.mal.signIn(code, verifier)
            status = null
            onSignedIn()
        } catch (e: CancellationException) {
            // Bail out the moment this scope is torn down; without rethrowing it'd look like a sign-in error.
            throw e
        } catch (e: Exception) {
            status = null
            error = e.message ?: "Sign-in failed"
        } finally {
            // Runs on cancellation too, so busy never stays stuck on.
            busy = false
        }
    }

    /** Cancels an in-flight browser sign-in. */
    fun cancel() {
        job?.cancel()
        job = null
        status = null
    }
}
