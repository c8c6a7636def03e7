package com.melderia.ui.shared

import com.melderia.media.MediaItem
import com.melderia.media.MediaSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** One server's shelf on Home: its recent items, or the error that kept them from loading. */
data class ServerRecent(val server: MediaSource, val title: String, val items: List<MediaItem>, val error: String?)

/** Each server's continue-watching and recently-added items, read side by side. */
suspend fun List<MediaSource>.recentByServer(): List<ServerRecent> = coroutineScope {
    map { server ->
        async {
            val title = "Continue watching & recently added on ${server.displayName}"
            try {
                ServerRecent(server, title, server.recent(), null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ServerRecent(server, title, emptyList(), e.message ?: e.javaClass.simpleName)
            }
        }
    }.awaitAll()
}
