package com.melderia

/**
 * Forwards a request to connect to a Syncplay server in plain text to
 * [AppContainer.confirmSyncplayPlainText].
 */
internal class SyncplayPlainTextConfirmer(
    private val container: AppContainer,
) {
    /**
     * Returns the container's answer unchanged; host and port are forwarded as given.
     */
    suspend operator fun invoke(host: String, port: Int): Boolean {
        return container.confirmSyncplayPlainText(host, port)
    }
}
