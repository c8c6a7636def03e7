package com.melderia.ui.browse

import com.melderia.AppContainer
import com.melderia.media.CompositeMediaSource
import com.melderia.media.MediaItem
import com.melderia.media.MediaItemType
import com.melderia.media.MediaSource
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen

/** Opens a server's [item]: a film or episode plays (for everyone in a room), anything else is browsed. */
fun openItem(container: AppContainer, nav: Navigator, item: MediaItem) {
    when (item.type) {
        MediaItemType.MOVIE, MediaItemType.EPISODE, MediaItemType.VIDEO, MediaItemType.TRACK ->
            if (container.sync.isActive()) container.playlist.playInRoom(item) else container.playlist.playHere(item)
        else -> nav.push(Screen.Browse(item))
    }
}

/** The name of the server that holds [item], or null without a source. */
fun serverNameOf(source: MediaSource?, item: MediaItem): String? =
    ((source as? CompositeMediaSource)?.sourceOf(item) ?: source)?.displayName

@JvmName("serverNameOfSource")
fun MediaSource.serverNameOf(item: MediaItem): String? = serverNameOf(this, item)

/** A tile's second line: the year, then the server when it is named. */
fun subtitleFor(item: MediaItem, server: String?): String? =
    listOfNotNull(item.year?.toString(), server).joinToString(" · ").ifEmpty { null }
