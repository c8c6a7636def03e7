package com.melderia

/**
 * Forwards a request to use plain HTTP for a Jellyfin server to
 * [AppContainer.confirmJellyfinPlainHttp].
 */
internal class JellyfinPlainHttpConfirmer(
    private val container: AppContainer,
) {
    /**
     * Returns the container's answer unchanged; no logic of its own.
     */
    suspend operator fun invoke(serverUrl: String, allowPlainHttp: Boolean): Boolean {
        return container.confirmJellyfinPlainHttp(serverUrl, allowPlainHttp)
    }
}
