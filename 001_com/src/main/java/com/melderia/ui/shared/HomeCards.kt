/*
 * Builds the ordered list of cards for the Home screen from live app state, sharing one composable
 * between phone, tablet and TV layouts. homeCards collects several state flows from the container,
 * so any change recomposes the caller and rebuilds the whole list from scratch. The order of the
 * add calls sets the order of the cards: room first, then now playing, servers, network shares,
 * device files, a TV player fallback, anime lists and the TV exit card. animeListCards builds one
 * card per configured tracker, and homeCards folds those into a single anime card. The tv flag
 * picks shorter wording, which cards appear and how the room card navigates.
 */
package com.melderia.ui.shared

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.FolderShared
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.SdStorage
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.melderia.AppContainer
import com.melderia.data.AppSettings
import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.ManagedRooms
import com.melderia.ui.mobile.videoCount
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen
import com.melderia.ui.theme.AppColors

/**
 * Connection and media cards shown on Home, shared by phone, tablet and TV.
 */
@Composable
fun homeCards(container: AppContainer, nav: Navigator, tv: Boolean): List<HomeCard> {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Each
    // value read below is the latest emission, so the list always reflects current room, settings,
    // server, playlist, local-file and share state.
    val room by container.sync.roomView.collectAsStateWithLifecycle()
    val settings by container.settings.collectAsStateWithLifecycle()
    val jellyfin by container.jellyfinServers.collectAsStateWithLifecycle()
    val plex by container.plexServers.collectAsStateWithLifecycle()
    val nowPlaying by container.playlist.nowPlaying.collectAsStateWithLifecycle()
    val localFiles by container.local.files.collectAsStateWithLifecycle()
    val localFolders by container.local.folders.collectAsStateWithLifecycle()
    val shares by container.shares.locations.collectAsStateWithLifecycle()

    // The returned list is rebuilt in full on every recomposition, and nothing is kept between
    // calls.
    return buildList {
        // Room first: live, connecting, or rejoinable.
        val openRoom = {
            if (tv) nav.push(if (room.status == ConnectionStatus.CONNECTED) Screen.Room else Screen.SyncplayConnect)
            else nav.switchTab(Screen.SyncplayConnect)
        }
        // Each status branch adds one ROOM card, so the room card always comes first in the list.
        when (room.status) {
            ConnectionStatus.CONNECTED -> {
                // Only users whose isReady is exactly true count. A null flag counts as not ready,
                // so three users with true, null and false give "3 watching · 1 ready".
                val ready = room.users.count { it.isReady == true }
                add(
                    HomeCard(
                        kind = HomeCardKind.ROOM,
                        icon = Icons.Filled.Groups,
                        title = "Room: ${ManagedRooms.label(room.room)}",
                        detail = "${room.users.size} watching · $ready ready",
                        dot = AppColors.ready,
                        onClick = openRoom,
                    ),
                )
            }
            ConnectionStatus.CONNECTING, ConnectionStatus.RECONNECTING -> {
                // Either the client or its config may be null while connecting. orEmpty then
                // leaves the detail blank instead of showing "null".
                val host = container.sync.client?.config?.host.orEmpty()
                add(
                    HomeCard(
                        kind = HomeCardKind.ROOM,
                        icon = Icons.Filled.Groups,
                        title = "Connecting…",
                        detail = host,
                        dot = AppColors.notReady,
                        onClick = openRoom,
                    ),
                )
            }
            ConnectionStatus.DISCONNECTED -> {
                // Only the first saved room is offered for rejoining. An empty list yields null
                // and the generic invitation text.
                val savedRoom = settings.savedRooms.firstOrNull()
                add(
                    HomeCard(
                        kind = HomeCardKind.ROOM,
                        icon = Icons.Filled.Groups,
                        title = "Join a Syncplay room",
                        detail = when {
                            savedRoom == null -> "Watch in sync with friends"
                            // TV drops the host to keep the line short. Phone and tablet append it
                            // after the room label.
                            tv -> "Rejoin ${savedRoomLabel(savedRoom)}"
                            else -> "Rejoin ${savedRoomLabel(savedRoom)} on ${savedRoom.host}"
                        },
                        onClick = openRoom,
                    ),
                )
            }
        }

        // The now-playing card is added only when the playlist has a current item, and its detail
        // is that item's title.
        nowPlaying?.let {
            add(
                HomeCard(
                    kind = HomeCardKind.NOW_PLAYING,
                    icon = Icons.Filled.PlayCircle,
                    title = "Now playing",
                    detail = it.title,
                    dot = AppColors.accent,
                    onClick = { nav.push(Screen.Player) },
                ),
            )
        }

        // An empty summary means there is nothing to report. The detail then falls back to a
        // prompt and the dot is left off.
        val serverSummary = mediaServersSummary(jellyfin, plex)
        add(
            HomeCard(
                kind = HomeCardKind.SERVERS,
                icon = Icons.Filled.Dns,
                title = "Media servers",
                detail = serverSummary.ifEmpty {
                    if (tv) "Browse Jellyfin or Plex" else "Browse and play from your Jellyfin or Plex server"
                },
                dot = if (serverSummary.isNotEmpty()) AppColors.ready else null,
                onClick = { nav.push(Screen.Servers) },
            ),
        )

        add(
            HomeCard(
                kind = HomeCardKind.NETWORK,
                icon = Icons.Filled.FolderShared,
                title = "Network shares",
                detail = when {
                    // The two empty checks come first, so single() on the next branch runs only
                    // with exactly one share; single() throws on any other size. For example,
                    // shares named A and B on a phone give "2 shares · A, B".
                    shares.isEmpty() && tv -> "Play from a PC or NAS"
                    shares.isEmpty() -> "Play videos from a PC or NAS over SMB or FTP"
                    shares.size == 1 -> shares.single().name
                    // TV keeps this terse; phone and tablet also name the locations.
                    tv -> "${shares.size} shares"
                    else -> "${shares.size} shares · ${shares.joinToString { it.name }}"
                },
                dot = if (shares.isNotEmpty()) AppColors.ready else null,
                onClick = { nav.push(Screen.NetworkShares) },
            ),
        )

        // Phone and tablet only.
        if (!tv) {
            add(
                HomeCard(
                    kind = HomeCardKind.LOCAL,
                    icon = Icons.Filled.SdStorage,
                    title = "Files on this device",
                    detail = when {
                        // With no folders the card prompts instead. Otherwise 5 files in 1 folder
                        // read as videoCount(5) followed by "in 1 folder", and 2 folders use the
                        // plural.
                        localFolders.isEmpty() -> "Open a video or add media folders"
                        else -> "${videoCount(localFiles.size)} in ${localFolders.size} ${if (localFolders.size == 1) "folder" else "folders"}"
                    },
                    dot = if (localFolders.isNotEmpty()) AppColors.ready else null,
                    onClick = { nav.push(Screen.LocalFiles) },
                ),
            )
        }

        // On TV with nothing loaded, still offer a way into the player.
        if (tv && nowPlaying == null) {
            // Together with the now-playing card, this means TV always shows exactly one way into
            // the player.
            add(
                HomeCard(
                    kind = HomeCardKind.PLAYER,
                    icon = Icons.Filled.PlayCircle,
                    title = "Player",
                    detail = "Open player",
                    onClick = { nav.push(Screen.Player) },
                ),
            )
        }

        // A single configured tracker stands in as the anime-list card; several share one card
        // whose detail lists the signed-in ones.
        val trackers = animeListCards(container, nav, tv)
        // The list is empty when neither tracker client is configured, and then no anime card is
        // added at all.
        if (trackers.isNotEmpty()) {
            // animeListCards sets a dot only when a user name exists, so a non-null dot marks a
            // signed-in tracker.
            val connected = trackers.filter { it.dot != null }
            add(
                HomeCard(
                    kind = HomeCardKind.ANIME,
                    icon = if (trackers.size == 1) trackers.single().icon else Icons.Filled.Bookmarks,
                    title = if (trackers.size == 1) trackers.single().title else "Anime lists",
                    detail = when {
                        // With a single tracker, the folded card reuses that tracker's icon,
                        // title, detail and click action unchanged.
                        trackers.size == 1 -> trackers.single().detail
                        connected.isNotEmpty() ->
                            connected.joinToString(" · ") { "${it.title}: ${settingsUser(settings, it.kind)}" }
                        tv -> "MyAnimeList or AniList"
                        else -> "Keep MyAnimeList or AniList up to date as you watch"
                    },
                    dot = if (connected.isNotEmpty()) AppColors.ready else null,
                    onClick = if (trackers.size == 1) trackers.single().onClick else { { nav.push(Screen.AnimeLists) } },
                ),
            )
        }

        // TV only.
        if (tv) {
            // The exit card is marked minor and calls container.exitApp directly, without
            // navigating.
            add(
                HomeCard(
                    kind = HomeCardKind.EXIT,
                    icon = Icons.AutoMirrored.Filled.Logout,
                    title = "Exit MeldeRia",
                    detail = "Close the app completely",
                    minor = true,
                    onClick = { container.exitApp() },
                ),
            )
        }
    }
}

/** One card per configured list tracker; the dot marks a signed-in account. */
@Composable
fun animeListCards(container: AppContainer, nav: Navigator, tv: Boolean): List<HomeCard> {
    // This collects the same settings flow as homeCards. A sign-in or sign-out therefore updates
    // both the per-tracker cards and the folded card.
    val settings by container.settings.collectAsStateWithLifecycle()
    return buildList {
        // The configured flag decides whether the MyAnimeList card appears at all. The stored user
        // name decides whether it counts as signed in.
        if (container.mal.client.configured) {
            val user = settings.mal?.userName
            add(
                HomeCard(
                    kind = HomeCardKind.MAL,
                    icon = AnimeListIcons.myAnimeList,
                    title = "MyAnimeList",
                    detail = animeListDetail(tv, user),
                    dot = if (user != null) AppColors.ready else null,
                    onClick = { nav.push(if (user == null) Screen.MalLogin else Screen.Mal) },
                ),
            )
        }
        // This mirrors the MyAnimeList block, gated by the AniList client's configured flag and
        // keyed to the AniList user name.
        if (container.anilist.client.configured) {
            val user = settings.anilist?.userName
            add(
                HomeCard(
                    kind = HomeCardKind.ANILIST,
                    icon = AnimeListIcons.aniList,
                    title = "AniList",
                    detail = animeListDetail(tv, user),
                    dot = if (user != null) AppColors.ready else null,
                    onClick = { nav.push(if (user == null) Screen.AniListLogin else Screen.AniList) },
                ),
            )
        }
    }
}

/**
 * Any kind other than MAL reads the AniList account. A missing account or name yields an empty
 * string.
 */
private fun settingsUser(settings: AppSettings, kind: HomeCardKind): String =
    (if (kind == HomeCardKind.MAL) settings.mal?.userName else settings.anilist?.userName).orEmpty()

/**
 * Signed-in status is checked before the TV flag, so TV still shows the user name but drops the
 * trailing phrase.
 */
private fun animeListDetail(tv: Boolean, user: String?): String = when {
    user != null && tv -> "Signed in as $user"
    user != null -> "Signed in as $user · your list follows what you watch"
    tv -> "Keep your anime list up to date"
    else -> "Keep your anime list up to date as you watch"
}
