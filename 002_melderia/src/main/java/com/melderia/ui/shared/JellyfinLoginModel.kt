package com.melderia.ui.shared

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melderia.AppContainer
import com.melderia.media.jellyfin.DiscoveredJellyfin
import com.melderia.media.jellyfin.JellyfinClient
import com.melderia.media.jellyfin.JellyfinSession
import com.melderia.sync.lanHosts
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The Jellyfin sign-in form: the server's address (typed or picked from the ones found on the
 * network), then a user name and password, or Quick Connect with a code to approve elsewhere.
 */
class JellyfinLoginModel(private val container: AppContainer, private val scope: CoroutineScope) {
    var url by mutableStateOf(container.settings.value.lastJellyfinUrl)
    var user by mutableStateOf("")
    var password by mutableStateOf("")
    var error by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
        private set
    var found by mutableStateOf<List<DiscoveredJellyfin>>(emptyList())
        private set
    /** The Quick Connect code to approve, while one waits. */
    var quickCode by mutableStateOf<String?>(null)
        private set
    /** Set once signed in. */
    var signedIn by mutableStateOf<JellyfinSession?>(null)
        private set
    private var quick: Job? = null

    private val client get() = container.jellyfinClient

    /**
     * Jellyfin servers that answer on the network: at the `melderia.lanHosts` addresses when set
     * (runs and tests point it at this machine), else by broadcast; the port is
     * `melderia.jellyfinDiscoveryPort`, by default Jellyfin's.
     */
    suspend fun discover() {
        val targets = System.getProperty("melderia.lanHosts")?.let { lanHosts() } ?: listOf(InetAddress.getByName("255.255.255.255"))
        val port = System.getProperty("melderia.jellyfinDiscoveryPort")?.toIntOrNull() ?: JellyfinClient.DISCOVERY_PORT
        found = runCatching { client.discover(targets, port) }.getOrDefault(emptyList())
        if (url.isBlank()) found.firstOrNull()?.let { url = it.address }
    }

    fun signIn() = attempt { client.signIn(address(), user.trim(), password) }

    /** Shows a code; the sign-in completes once it is approved in another signed-in app. */
    fun startQuickConnect() {
        cancelQuickConnect()
        error = null
        quick = scope.launch {
            try {
                val start = client.quickConnectStart(address())
                quickCode = start.code
                while (true) {
                    client.quickConnectPoll(start)?.let { return@launch done(it) }
                    delay(QUICK_POLL_MS)
                }
            } catch (e: Exception) {
                if (e !is kotlinx.coroutines.CancellationException) error = e.message
            } finally {
                quickCode = null
            }
        }
    }

    fun cancelQuickConnect() {
        quick?.cancel()
        quick = null
    }

    private fun address(): String {
        val u = url.trim().trimEnd('/')
        return if ("://" in u) u else "http://$u"
    }

    private fun attempt(block: suspend () -> JellyfinSession) {
        error = null
        busy = true
        scope.launch {
            try {
                done(block())
            } catch (e: Exception) {
                error = e.message ?: "Couldn't sign in"
            } finally {
                busy = false
            }
        }
    }

    private suspend fun done(session: JellyfinSession) {
        val name = runCatching { client.publicInfo(session.serverUrl).name }.getOrDefault("")
        val named = session.copy(serverName = name)
        container.addJellyfin(named)
        password = ""
        signedIn = named
    }

    private companion object {
        const val QUICK_POLL_MS = 1_000L
    }
}
