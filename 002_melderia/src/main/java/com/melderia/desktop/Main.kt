/*
 * Starts the desktop program and builds its windows: a regular main window with a navigator-driven
 * screen host and an optional picture-in-picture window, or classic mode's separate Room and
 * Player windows. main creates one AppContainer shared by every window, may first run the
 * at-launch update and the classic windows as their own blocking applications, and only then opens
 * the regular one. Both layouts draw screens through ScreenHost, which maps each Screen to its
 * composable, and the classic Go menu labels them with screenTitle. Fullscreen, PiP and navigation
 * state sit in objects remembered inside the application and in the DesktopPip and ClassicWindows
 * singletons.
 */
package com.melderia.desktop

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.data.desktopSettingsStore
import com.melderia.player.MpvPlayer
import com.melderia.ui.mobile.MobileLocalFilesScreen
import com.melderia.ui.mobile.MobileHomeScreen
import com.melderia.ui.mobile.MobileServersScreen
import com.melderia.ui.mobile.MobileAniListLoginScreen
import com.melderia.ui.mobile.MobileAniListScreen
import com.melderia.ui.mobile.MobileAnimeListsScreen
import com.melderia.ui.mobile.MobileMalLoginScreen
import com.melderia.ui.mobile.MobileMalScreen
import com.melderia.ui.mobile.MobileNetworkSharesScreen
import com.melderia.ui.mobile.MobileBrowseScreen
import com.melderia.ui.mobile.MobileLibraryScreen
import com.melderia.ui.mobile.MobileSearchScreen
import com.melderia.ui.mobile.MobileSecurityPromptDialog
import com.melderia.ui.mobile.PlayerRequestCollector
import com.melderia.ui.mobile.MobileSettingsScreen
import com.melderia.ui.mobile.MobileTheme
import com.melderia.ui.mobile.MobileWhatsNewScreen
import com.melderia.ui.mobile.SettingsSectionScreen
import com.melderia.ui.mobile.DesktopRoomScreen
import com.melderia.ui.mobile.ClassicPlayerRequestCollector
import com.melderia.ui.mobile.ClassicPlayerStackCollector
import com.melderia.ui.mobile.ClassicWindows
import com.melderia.ui.mobile.DesktopRoomPanel
import com.melderia.ui.mobile.PendingRoomCollector
import com.melderia.ui.mobile.RoomNavCollector
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshotFlow
import com.melderia.ui.mobile.SyncplayConnectScreen
import com.melderia.ui.mobile.ClassicJoinScreen
import com.melderia.ui.mobile.ClassicAutoJoinAction
import com.melderia.ui.mobile.saveClassicMode
import com.melderia.ui.shared.SyncplayConnectModel
import com.melderia.syncplay.ConnectionStatus
import com.melderia.ui.theme.appIconLabels
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.MenuBar
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.launch
import com.melderia.ui.mobile.DesktopPip
import com.melderia.ui.mobile.DesktopPlayerInput
import com.melderia.ui.mobile.DesktopPlayerScreen
import com.melderia.ui.mobile.PlayerVolume
import com.melderia.ui.mobile.RoomFeedSnackbar
import com.melderia.ui.mobile.appLogoPainter
import com.melderia.ui.mobile.appPalette
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen

/** Starts the desktop program: builds the [AppContainer] and opens the main window. */
@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
fun main() {
    // Built once before any window; every window below, classic or regular, reads this same
    // instance.
    val container = AppContainer(desktopSettingsStore(), appVersion = APP_VERSION, player = MpvPlayer())
    // Only a player that implements PlayerVolume gives keyboard volume control; otherwise the cast
    // yields null.
    DesktopPlayerInput.volume = container.player as? PlayerVolume
    // Runs its own window first and can end the process once an install is handed off, so the main
    // window may never open.
    if (container.settings.value.installUpdatesOnLaunch) updateAtLaunch(container)
    // Blocks until the classic windows close and exits the process there, unless the user switched
    // to the regular view, in which case main goes on below.
    if (container.settings.value.classicMode) classicWindows(container)
    application {
        // Replaces the exit hook a classic application may have set, so exitApp now ends this
        // application.
        container.onExit = ::exitApplication
        val state = rememberWindowState(size = DpSize(1200.dp, 760.dp))
        val fullscreen = remember { Fullscreen() }
        // True while the PiP window is one that minimizing opened; setPip clears it whenever PiP
        // is opened or closed by hand.
        val pipFromMinimize = remember { mutableStateOf(false) }
        // Handed to PipWindow as the window to place near; it stays null until something stores
        // the main window.
        val mainWindow = remember { mutableStateOf<java.awt.Window?>(null) }
        val nav = remember { Navigator() }
        // Carries the PiP window's last place and width across openings: PipWindow reports it
        // through onBounds and gets it back as remembered.
        var miniBounds by remember { mutableStateOf<MiniBounds?>(null) }
        // Built once, so its held-key set survives recomposition and key repeats are told apart
        // from fresh presses.
        val keys = remember { ShortcutKeys(MainWindowShortcutTarget(fullscreen, pipFromMinimize, container)) }
        Window(
            onCloseRequest = container::exitApp, title = "MeldeRia", icon = appLogoPainter(), state = state,
            onPreviewKeyEvent = keys::onKeyEvent,
        ) {
            // Each effect starts once and lives as long as the window; they are kept separate so
            // one suspended collector does not hold up the others.
            LaunchedEffect(Unit) { setUpMainWindow(this@Window, fullscreen, container, mainWindow, pipFromMinimize, state) }
            LaunchedEffect(Unit) { watchMinimize(state, container, fullscreen, pipFromMinimize) }
            LaunchedEffect(Unit) { watchPlayerInput(fullscreen) }
            LaunchedEffect(Unit) { showTaskbarPlayback(this@Window, container) }
            // Entering picture-in-picture returns the main window from the player to the menus.
            LaunchedEffect(DesktopPip.open) { if (DesktopPip.open && nav.current == Screen.Player) nav.back() }
            // Player requests from the playlist are handled for the window's whole life, with the
            // navigator to move between screens.
            LaunchedEffect(Unit) { container.playlist.playerRequests.collect(PlayerRequestCollector(container, nav)) }
            val dropTarget = remember { MainWindowDropTarget(container) }
            val palette = appPalette(container)
            // Keyed on the palette, so the title bar is themed again each time the palette
            // changes.
            LaunchedEffect(palette) { applyTitleBarTheme(this@Window, palette) }
            MobileTheme(palette, appIconLabels(container)) {
                Surface(
                    Modifier.fillMaxSize().dragAndDropTarget({ it.dragData() is DragData.FilesList }, dropTarget),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    ScreenHost(container, nav)
                }
                RoomFeedSnackbar(container, nav)
                MobileSecurityPromptDialog(container)
            }
        }
        // Declared beside the main Window, not in it, so PiP is its own top-level window that
        // comes and goes with DesktopPip.open; back closes PiP and shows the player, close only
        // closes it.
        if (DesktopPip.open) {
            PipWindow(
                container, remembered = miniBounds, near = mainWindow.value, onBounds = { miniBounds = it },
                onBack = {
                    setPip(fullscreen, pipFromMinimize, false)
                    container.playlist.showPlayer()
                },
                onClose = { setPip(fullscreen, pipFromMinimize, false) },
            )
        }
    }
}

/**
 * Classic mode: the Room window (the room panel with its pane stack) and the Player window; a
 * window's close follows [ClassicWindows.closeRoom] / [ClassicWindows.closePlayer]. The program
 * ends with them, but for View › "Switch to the regular view", after which the main window opens.
 */
private fun classicWindows(container: AppContainer) {
    // Set only by the View menu's switch; it decides below whether the process ends or main
    // continues.
    var regular = false
    // With exitProcessOnExit off, application returns when its windows end instead of stopping the
    // JVM, so the check below can run.
    application(exitProcessOnExit = false) { ClassicWindowsContent(container) { regular = true } }
    if (!regular) exitProcess(0)
}

/** The two windows of [classicWindows]; [onRegularView] runs as View › "Switch to the regular view" ends them. */
@Composable
internal fun ApplicationScope.ClassicWindowsContent(container: AppContainer, onRegularView: () -> Unit = {}) {
    // Points exit at this application, so ending it returns control to classicWindows.
    container.onExit = ::exitApplication
    // Outside a window there is no lifecycle owner to collect with.
    val settings by container.settings.collectAsState()
    // The Player window's own back stack, starting with Home beneath Player and separate from
    // ClassicWindows.nav.
    val playerStack = remember { mutableStateListOf(Screen.Home, Screen.Player) }
    val playerNav = remember { Navigator(playerStack) }
    LaunchedEffect(Unit) { container.playlist.playerRequests.collect(ClassicPlayerRequestCollector(container)) }
    LaunchedEffect(Unit) { container.securityPrompts.current.collect(PendingRoomCollector) }
    // snapshotFlow turns the Compose state read into a flow that emits each time the Room window's
    // current screen changes.
    LaunchedEffect(Unit) { snapshotFlow { ClassicWindows.nav.current }.collect(RoomNavCollector(ClassicWindows.nav)) }
    LaunchedEffect(Unit) { snapshotFlow { playerNav.current }.collect(ClassicPlayerStackCollector(playerStack)) }
    val join = remember { SyncplayConnectModel(container) }
    val video = remember { mutableStateOf("") }
    // autoConnect is read once, when the effect first runs; changing the setting later does not
    // join here.
    LaunchedEffect(Unit) { if (settings.autoConnect) ClassicAutoJoinAction(join, video)() }
    LaunchedEffect(Unit) {
        // A video chosen before joining opens once the room connects; clearing videoAfterJoin
        // first means a later CONNECTED update finds null and opens nothing again.
        container.sync.room.collect {
            val path = ClassicWindows.videoAfterJoin
            if (it.status == ConnectionStatus.CONNECTED && path != null) {
                ClassicWindows.videoAfterJoin = null
                openFiles(container, listOf(File(path)), queue = false)
            }
        }
    }
    val scope = rememberCoroutineScope()
    // Closing the Room window asks ClassicWindows.closeRoom with the close-together setting; the
    // whole app exits only when it returns true.
    Window(
        onCloseRequest = { if (ClassicWindows.closeRoom(settings.classicCloseTogether)) container.exitApp() },
        title = "MeldeRia · Room", icon = appLogoPainter(), visible = !ClassicWindows.roomHidden,
        state = rememberWindowState(size = DpSize(520.dp, 760.dp)),
    ) {
        // Stored so other code can show this window and bring it forward; the AWT window is only
        // reachable inside the Window scope.
        LaunchedEffect(Unit) { ClassicWindows.raiseRoom = { window.isVisible = true; window.toFront() } }
        MenuBar {
            Menu("Go") {
                // Each Go item opens its screen through ClassicWindows.open, labelled by
                // screenTitle.
                listOf(Screen.Room, Screen.Home, Screen.LocalFiles, Screen.Servers, Screen.NetworkShares, Screen.AnimeLists, Screen.Settings)
                    .forEach { screen -> Item(screenTitle(screen), onClick = { ClassicWindows.open(screen) }) }
            }
            Menu("View") {
                // Classic mode is saved off first (it suspends, hence the coroutine), then
                // onRegularView flags the switch before exitApplication returns to classicWindows.
                Item("Switch to the regular view", onClick = {
                    scope.launch { saveClassicMode(container, false); onRegularView(); exitApplication() }
                })
            }
        }
        // appPalette and appIconLabels collect with the window's lifecycle, so they are read inside each window.
        MobileTheme(appPalette(container), appIconLabels(container)) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // The Room screen is special here: the join screen while disconnected, the room
                // panel otherwise; every other screen goes through ScreenHost with the classic
                // navigator.
                if (ClassicWindows.nav.current == Screen.Room) {
                    val room by container.sync.roomView.collectAsStateWithLifecycle()
                    if (room.status == ConnectionStatus.DISCONNECTED) ClassicJoinScreen(container, join, video)
                    else DesktopRoomPanel(container, Modifier.fillMaxSize().padding(top = 8.dp))
                } else ScreenHost(container, ClassicWindows.nav)
            }
            MobileSecurityPromptDialog(container)
        }
    }
    // Composed only while playerOpen, so the Player window is created and destroyed with that
    // flag.
    if (ClassicWindows.playerOpen) {
        Window(
            onCloseRequest = { if (ClassicWindows.closePlayer(settings.classicCloseTogether)) container.exitApp() },
            title = "MeldeRia · Player", icon = appLogoPainter(), state = rememberWindowState(size = DpSize(960.dp, 600.dp)),
        ) {
            // Unlike raiseRoom, this only brings the window forward; its visibility is governed by
            // playerOpen instead.
            LaunchedEffect(Unit) { ClassicWindows.raisePlayer = { window.toFront() } }
            // The player here navigates with its own playerNav stack rather than the Room
            // window's.
            MobileTheme(appPalette(container), appIconLabels(container)) { DesktopPlayerScreen(container, playerNav) }
        }
    }
}

/** Draws the navigator's current screen. */
@Composable
internal fun ScreenHost(container: AppContainer, nav: Navigator) {
    // Each Screen maps to one composable; the data-carrying screens pass their item, focus key,
    // query or category on.
    when (val screen = nav.current) {
        Screen.Home -> MobileHomeScreen(container, nav, container.deviceKind)
        Screen.WhatsNew -> MobileWhatsNewScreen(container, nav)
        Screen.Player -> DesktopPlayerScreen(container, nav)
        Screen.Settings -> MobileSettingsScreen(container, nav)
        Screen.LocalFiles -> MobileLocalFilesScreen(container, nav)
        Screen.Servers -> MobileServersScreen(container, nav)
        Screen.NetworkShares -> MobileNetworkSharesScreen(container, nav)
        is Screen.Browse -> MobileBrowseScreen(container, nav, screen.item)
        is Screen.Library -> MobileLibraryScreen(container, nav, screen.focusKey, container.deviceKind)
        is Screen.Search -> MobileSearchScreen(container, nav, screen.query)
        Screen.Room -> DesktopRoomScreen(container, nav)
        Screen.SyncplayConnect -> SyncplayConnectScreen(container, nav)
        is Screen.SettingsSection -> SettingsSectionScreen(container, nav, screen.category)
        Screen.AnimeLists -> MobileAnimeListsScreen(container, nav)
        Screen.Mal -> MobileMalScreen(container, nav)
        Screen.MalLogin -> MobileMalLoginScreen(container, nav)
        Screen.AniList -> MobileAniListScreen(container, nav)
        Screen.AniListLogin -> MobileAniListLoginScreen(container, nav)
    }
}

/**
 * No else branch, so every Screen needs a title; Browse and SettingsSection take theirs from their
 * data, and each login screen shares its list's title.
 */
private fun screenTitle(screen: Screen): String = when (screen) {
    Screen.Home -> "Home"
    is Screen.Library -> "Library"
    is Screen.Search -> "Search"
    is Screen.Browse -> screen.item.name
    Screen.WhatsNew -> "What's new"
    Screen.Player -> "Player"
    Screen.Room -> "Room"
    Screen.SyncplayConnect -> "Join a Syncplay room"
    Screen.Servers -> "Media servers"
    Screen.NetworkShares -> "Network shares"
    Screen.LocalFiles -> "Files on this device"
    Screen.AnimeLists -> "Anime lists"
    Screen.Mal, Screen.MalLogin -> "MyAnimeList"
    Screen.AniList, Screen.AniListLogin -> "AniList"
    Screen.Settings -> "Settings"
    is Screen.SettingsSection -> screen.category.title
}
