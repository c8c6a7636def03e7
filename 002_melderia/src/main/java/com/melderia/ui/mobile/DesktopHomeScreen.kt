package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.FolderShared
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.SdStorage
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.ManagedRooms
import androidx.compose.material.icons.filled.Groups
import com.melderia.ui.shared.HomeCardKind
import com.melderia.ui.shared.mediaServersSummary
import com.melderia.ui.theme.AppColors
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen

/** Home on the desktop: the top bar with search, settings and exit, then the home cards. */
@Composable
fun DesktopHomeScreen(container: AppContainer, nav: Navigator) {
    Column(Modifier.fillMaxSize().testTag("home")) {
        MobileTopBar(title = "Home", nav = nav) {
            TopSearchButton { nav.push(Screen.Search()) }
            IconButton(onClick = { nav.push(Screen.Settings) }, modifier = Modifier.testTag("home_settings")) {
                Icon(Icons.Filled.Settings, contentDescription = "Settings")
            }
            OutlinedButton(
                onClick = { container.exitApp() },
                modifier = Modifier.padding(horizontal = 8.dp).testTag("home_exit_app"),
                content = `ComposableSingletons$DesktopHomeKt`.`lambda$_1917347641$shared`,
            )
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            WhatsNewCard(container, nav, Modifier.fillMaxWidth(), desktop = true)
            UpdateBanner(container, Modifier.fillMaxWidth())
            RoomCard(container, nav)
            val nowPlaying by container.playlist.nowPlaying.collectAsStateWithLifecycle()
            nowPlaying?.let {
                StatusCard(Icons.Filled.PlayCircle, "Now playing", it.title, AppColors.accent, { nav.push(Screen.Player) },
                    Modifier.fillMaxWidth().testTag(HomeCardKind.NOW_PLAYING.tag))
            }
            val jellyfin by container.jellyfinServers.collectAsStateWithLifecycle()
            val plex by container.plexServers.collectAsStateWithLifecycle()
            val serverSummary = mediaServersSummary(jellyfin, plex)
            StatusCard(
                Icons.Filled.Dns, "Media servers", serverSummary.ifEmpty { "Browse and play from your Jellyfin or Plex server" },
                if (serverSummary.isNotEmpty()) AppColors.ready else null, { nav.push(Screen.Servers) },
                Modifier.fillMaxWidth().testTag(HomeCardKind.SERVERS.tag),
            )
            val shares by container.shares.locations.collectAsStateWithLifecycle()
            StatusCard(
                Icons.Filled.FolderShared, "Network shares",
                when (shares.size) {
                    0 -> "Play videos from a PC or NAS over SMB or FTP"
                    1 -> shares.single().name
                    else -> "${shares.size} shares · ${shares.joinToString { it.name }}"
                },
                if (shares.isNotEmpty()) AppColors.ready else null, { nav.push(Screen.NetworkShares) },
                Modifier.fillMaxWidth().testTag(HomeCardKind.NETWORK.tag),
            )
            val localFiles by container.local.files.collectAsStateWithLifecycle()
            val localFolders by container.local.folders.collectAsStateWithLifecycle()
            StatusCard(
                Icons.Filled.SdStorage,
                "Files on this device",
                when {
                    localFolders.isEmpty() -> "Open a video or add media folders"
                    else -> "${videoCount(localFiles.size)} in ${localFolders.size} ${if (localFolders.size == 1) "folder" else "folders"}"
                },
                if (localFolders.isNotEmpty()) AppColors.ready else null,
                { nav.push(Screen.LocalFiles) },
                Modifier.fillMaxWidth().testTag(HomeCardKind.LOCAL.tag),
            )
        }
    }
}

/** The ROOM card as homeCards() builds it: live, connecting, or rejoinable. */
@Composable
private fun RoomCard(container: AppContainer, nav: Navigator) {
    val room by container.sync.roomView.collectAsStateWithLifecycle()
    val settings by container.settings.collectAsStateWithLifecycle()
    val openRoom = { nav.switchTab(Screen.SyncplayConnect) }
    val modifier = Modifier.fillMaxWidth().testTag(HomeCardKind.ROOM.tag)
    when (room.status) {
        ConnectionStatus.CONNECTED -> {
            val ready = room.users.count { it.isReady == true }
            StatusCard(Icons.Filled.Groups, "Room: ${ManagedRooms.label(room.room)}", "${room.users.size} watching · $ready ready",
                AppColors.ready, { nav.push(Screen.Room) }, modifier)
        }
        ConnectionStatus.CONNECTING, ConnectionStatus.RECONNECTING -> {
            val host = container.sync.client?.config?.host.orEmpty()
            StatusCard(Icons.Filled.Groups, "Connecting…", host, AppColors.notReady, openRoom, modifier)
        }
        ConnectionStatus.DISCONNECTED -> {
            val savedRoom = settings.savedRooms.firstOrNull()
            StatusCard(
                Icons.Filled.Groups, "Join a Syncplay room",
                when (savedRoom) {
                    null -> "Watch in sync with friends"
                    else -> "Rejoin ${savedRoom.label.ifBlank { ManagedRooms.label(savedRoom.room) }} on ${savedRoom.host}"
                },
                null, openRoom, modifier,
            )
        }
    }
}
