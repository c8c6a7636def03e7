/*
 * Runs the Plex sign-in as Compose state the UI reads: start launches one coroutine that creates a
 * PIN, shows its code, opens the link page and polls each second for a token. With the token it
 * fetches the account's servers and merges them into the saved Plex servers. cancel stops that
 * coroutine, and start calls it first so only one sign-in runs at a time.
 */
package com.melderia.ui.shared

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melderia.AppContainer
import com.melderia.media.plex.PlexClient
import com.melderia.media.plex.PlexSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The Plex sign-in: a PIN to enter at plex.tv/link, then the account's servers are kept. */
class PlexLoginModel(private val container: AppContainer, private val scope: CoroutineScope) {
    /**
     * Non-null only while waiting for the PIN to be entered; the finally clears it on success,
     * failure or cancel.
     */
    var code by mutableStateOf<String?>(null)
        private set
    var error by mutableStateOf<String?>(null)
    var added by mutableStateOf<List<PlexSession>>(emptyList())
        private set
    private var job: Job? = null

    /** Asks plex.tv for a PIN and waits until it is entered. */
    fun start(client: PlexClient = PlexClient()) {
        cancel()
        error = null
        job = scope.launch {
            try {
                val pin = client.createPin()
                code = pin.code
                container.openUrl("${client.plexTv}/link")
                var token: String? = null
                // The loop ends only when pinToken returns a token, throws, or the job is
                // cancelled, since delay is a cancellation point.
                while (token == null) {
                    delay(POLL_MS)
                    token = client.pinToken(pin)
                }
                val servers = client.servers(token)
                // An empty list sets error but still goes on to save, so added ends up empty.
                if (servers.isEmpty()) error = "This Plex account has no server"
                // Saved servers with the same machineId are replaced: saved A, B and fetched B, C
                // give A, B, C.
                val kept = container.settings.value.plexServers.filterNot { old -> servers.any { it.machineId == old.machineId } }
                container.settingsStore.savePlexServers(kept + servers)
                added = servers
            } catch (e: Exception) {
                // A cancel from cancel() or a new start is not shown as an error.
                if (e !is CancellationException) error = e.message
            } finally {
                code = null
            }
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
    }

    private companion object {
        const val POLL_MS = 1_000L
    }
}
