/*
 * Builds the desktop playback screen and its controls. DesktopPlayerScreen holds the shared state:
 * whether the controls show, a touch counter whose every bump restarts the hide wait, and which
 * track menu is open. Pointer movement, window keys through DesktopPlayerInput and every button
 * feed that counter through showControls. A loop polls the player position four times a second for
 * the seek bar. PlayerButtons and TrackMenu send actions to the playback layer and the player, and
 * DesktopBackHandler registers Esc handlers with DesktopBack.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.local.FfmpegSeekFrames
import com.melderia.playback.PlaybackAction
import com.melderia.player.TrackType
import com.melderia.ui.nav.Navigator
import com.melderia.ui.player.AudioStage
import com.melderia.ui.player.DebugPanel
import com.melderia.ui.player.playbackShowsVideo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * The desktop player: the picture (or the audio stage) filling the screen, with the controls
 * over its bottom edge while the pointer moves or playback is paused. Esc and the back button
 * return to the screen before; the window's keys act through [DesktopPlayerInput].
 */
@Composable
fun DesktopPlayerScreen(container: AppContainer, nav: Navigator) {
    val player = container.player
    val state by player.collectStateWithoutClockAlways()
    val settings by container.settings.collectAsStateWithLifecycle()
    // Controls start visible, so they show as soon as the screen opens.
    val controls = remember { mutableStateOf(true) }
    val onlineSubs = remember { mutableStateOf(false) }
    // A counter used as an effect key: each increment cancels the pending hide and starts the wait
    // again.
    var touch by remember { mutableLongStateOf(0L) }
    // The open track menu: the controls stay while it is open, and their timer starts again when it closes.
    val menu = remember { mutableStateOf<PlayerSheet?>(null) }
    // Written on every composition from the saved seconds, so 3 seconds becomes 3000 ms;
    // controlsHideMillis is shared state outside this function.
    controlsHideMillis = settings.playback.controlsHideSeconds * 1000L
    // Any change in the four keys cancels the running wait. It starts again only while the
    // controls show, playback runs and no menu is open, so pausing or opening a menu keeps them
    // up.
    LaunchedEffect(touch, controls.value, state.paused, menu.value) {
        if (controls.value && !state.paused && menu.value == null) hideControlsAfterDelay(controls)(touch)
    }
    val input = remember {
        mutableStateOf<PlayerInput>(object : PlayerInput {
            // Bumping touch even when the controls already show restarts the hide wait.
            override fun showControls() { controls.value = true; touch++ }
            override fun toggleControls() { controls.value = !controls.value; touch++ }
        })
    }
    DisposableEffect(Unit) {
        // Hands this screen's input to DesktopPlayerInput once on entry, so the window's key
        // handling can reach it; the returned disposable runs when the screen leaves.
        DesktopPlayerInput.input = input
        PlayerInputDisposable(input)
    }
    DesktopBackHandler(true) { nav.back() }
    LaunchedEffect(settings.playback.debugMode) { player.debugMode = settings.playback.debugMode }
    // Seeded from the player so the seek bar has a value before the first poll.
    var position by remember { mutableDoubleStateOf(player.currentPosition()) }
    // Polls every 250 ms, four updates a second; the loop ends only when the composition cancels
    // the effect.
    LaunchedEffect(Unit) {
        while (true) {
            position = player.currentPosition()
            delay(250)
        }
    }
    // The last path segment of the URL: ".../show/ep01.mkv" gives "ep01.mkv", and a null URL gives
    // an empty string.
    val fileName = state.url?.substringAfterLast('/').orEmpty()
    // One frame source for the whole screen, kept across recompositions.
    val frames = remember { FfmpegSeekFrames() }
    val focusManager = LocalFocusManager.current
    Box(
        Modifier.fillMaxSize().background(Color.Black).testTag("player_screen")
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // Compose repeats a move at the same spot when the layout changes under a still
                    // pointer (the clock ticking); only a real move shows the controls.
                    var last: androidx.compose.ui.geometry.Offset? = null
                    while (true) {
                        // The Initial pass sees each event before the child box below, and nothing
                        // here consumes it, so the video gestures still get every press.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // An event with no changes is skipped without updating last.
                        val at = event.changes.firstOrNull()?.position ?: continue
                        if (event.type == PointerEventType.Press || (event.type == PointerEventType.Move && at != last)) {
                            input.value.showControls()
                            // Stored as a fraction of the box, and coerceAtLeast(1) keeps a
                            // zero-size layout from dividing by zero; a pointer at x 480 in a
                            // 1920-wide box gives 0.25.
                            DesktopPlayerInput.pointerFraction =
                                (at.x / size.width.coerceAtLeast(1)).toDouble() to (at.y / size.height.coerceAtLeast(1)).toDouble()
                        }
                        // Updated on every event, presses included, so the next move is compared
                        // with where the pointer really was.
                        last = at
                    }
                }
            },
    ) {
        Box(
            Modifier.fillMaxSize().pointerInput(Unit) {
                // Created once per pointerInput block, so each new gesture sees what the previous
                // one left in it.
                val lastClick = Ref.LongRef()
                awaitEachGesture { handleVideoGesture(lastClick, focusManager) }
            },
        ) {
            // A visualiser is mpv's own picture, drawn under the audio stage's card.
            if (playbackShowsVideo(state, fileName) || state.audioVisualizer) VideoSurface(player, Modifier.fillMaxSize())
            AudioStage(player, state, fileName, title = fileName, subtitle = null, compact = false)
        }
        if (settings.playback.debugMode) {
            // Top right, half the width and 60% of the height, and only while debug mode is on.
            DebugPanel(player, container.appVersion, Modifier.align(Alignment.TopEnd).padding(12.dp).fillMaxWidth(0.5f).fillMaxHeight(0.6f))
        }
        PlayerToasts(container, Modifier.align(Alignment.TopStart).padding(start = 16.dp, top = 72.dp))
        // Paused playback keeps both bars up whatever the timer has set.
        if (controls.value || state.paused) {
            Row(
                Modifier.fillMaxWidth().align(Alignment.TopStart)
                    .background(Brush.verticalGradient(listOf(Color(0xCC000000), Color.Transparent))).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LabeledIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", { nav.back() }, Modifier.testTag("player_back"), tint = Color.White, onVideo = true)
                Text(
                    state.mediaTitle ?: fileName, color = Color.White, style = MaterialTheme.typography.titleMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 8.dp),
                )
            }
            Column(
                Modifier.fillMaxWidth().align(Alignment.BottomCenter)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000))))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // onSeek also writes position at once, so the bar shows the new spot without
                // waiting up to 250 ms for the next poll.
                TvSeekBar(
                    state, position, { input.value.showControls() }, frames = frames,
                    showStats = settings.playback.showPlaybackStats,
                    onSeek = { player.seek(it); position = it },
                )
                // onSearchOnline is null when the online search setting is off; TrackMenu then
                // leaves out the search item.
                PlayerButtons(container, state.paused, menu, onInteract = { input.value.showControls() },
                    onSearchOnline = if (settings.playback.onlineSubtitlesSearch) { { onlineSubs.value = true } } else null)
            }
        }
        // Over the controls, so they never cover it.
        SkipSegmentButton(container, Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 112.dp))
        // The panel closes itself by setting onlineSubs back to false.
        if (onlineSubs.value) OnlineSubtitlesPanel(container, { onlineSubs.value = false }, Modifier.align(Alignment.CenterEnd).padding(16.dp))
    }
}

/** The row under the seek bar: play/pause, volume, track menus, screenshot, PiP, fullscreen. */
@Composable
private fun PlayerButtons(container: AppContainer, paused: Boolean, menu: MutableState<PlayerSheet?>, onInteract: () -> Unit, onSearchOnline: (() -> Unit)? = null) {
    // Every action is followed by onInteract, so pressing a button keeps the controls up.
    val perform = { action: PlaybackAction -> container.playback.perform(action); onInteract() }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        LabeledIconButton(
            if (paused) Icons.Filled.PlayArrow else Icons.Filled.Pause, if (paused) "Play" else "Pause",
            { perform(PlaybackAction.TogglePause) }, Modifier.testTag("player_play_pause"), tint = Color.White, onVideo = true,
        )
        PlayerVolumeControl(onInteract)
        Spacer(Modifier.weight(1f))
        // Both menus share menu, which holds a single sheet, so opening one closes the other.
        TrackMenu(container, PlayerSheet.AUDIO, TrackType.AUDIO, menu, onInteract)
        TrackMenu(container, PlayerSheet.SUBTITLES, TrackType.SUBTITLE, menu, onInteract, onSearchOnline)
        LabeledIconButton(Icons.Filled.PhotoCamera, "Screenshot (S)", { perform(PlaybackAction.Screenshot(true)) },
            Modifier.testTag("player_screenshot"), tint = Color.White, onVideo = true, shortLabel = "Screenshot")
        LabeledIconButton(Icons.Filled.PictureInPictureAlt, "Picture-in-picture (F12)", { DesktopPip.toggle() },
            Modifier.testTag("player_pip"), tint = Color.White, onVideo = true, shortLabel = "PiP")
        LabeledIconButton(Icons.Filled.Fullscreen, "Fullscreen (F)", { DesktopPlayerInput.toggleFullscreen() },
            Modifier.testTag("player_fullscreen"), tint = Color.White, onVideo = true, shortLabel = "Fullscreen")
    }
}

/**
 * A [sheet]'s button opening the list of the file's [type] tracks; subtitles can also be turned off,
 * and searched online through [onSearchOnline] when that is on.
 */
@Composable
private fun TrackMenu(container: AppContainer, sheet: PlayerSheet, type: TrackType, menu: MutableState<PlayerSheet?>, onInteract: () -> Unit, onSearchOnline: (() -> Unit)? = null) {
    val tracks by container.player.tracks.collectAsState()
    val mine = tracks.filter { it.type == type }
    val open = menu.value == sheet
    // Esc closes an open menu before it leaves the player.
    DesktopBackHandler(open) { menu.value = null }
    Box {
        // Enabled when the file has at least one track of this type, or when online search is
        // offered even with no tracks.
        LabeledIconButton(sheet.icon, sheet.label, { menu.value = sheet; onInteract() }, Modifier.testTag("player_${sheet.name.lowercase()}"),
            enabled = mine.isNotEmpty() || onSearchOnline != null, tint = Color.White, onVideo = true, shortLabel = sheet.short)
        DropdownMenu(expanded = open, onDismissRequest = { menu.value = null }) {
            // A null id turns the track type off; every pick closes the menu and restarts the hide
            // wait.
            fun pick(id: Int?) {
                container.player.selectTrack(type, id)
                menu.value = null
                onInteract()
            }
            if (type == TrackType.SUBTITLE) {
                // Off gets the filled dot when no subtitle track is selected.
                DropdownMenuItem(text = { Text(check(mine.none { it.selected }) + "Off") }, onClick = { pick(null) })
            }
            // A label joins whichever title, language and codec the track has: no title, "jpn" and
            // "aac" give "jpn · aac", and with none of the three, id 3 gives "Track 3".
            mine.forEach { t ->
                val name = listOfNotNull(t.title, t.lang, t.codec).joinToString(" · ").ifEmpty { "Track ${t.id}" }
                DropdownMenuItem(
                    text = { Text(check(t.selected) + name) }, onClick = { pick(t.id) },
                    modifier = Modifier.testTag("track_${type.name.lowercase()}_${t.id}"),
                )
            }
            if (onSearchOnline != null) {
                // The menu closes before the search panel is asked to open.
                DropdownMenuItem(text = { Text("Search online…") }, onClick = { menu.value = null; onSearchOnline() },
                    modifier = Modifier.testTag("subtitles_search_online"))
            }
        }
    }
}

/** While [enabled], Esc (through [DesktopBack]) calls [onBack]; entries composed later take it first. */
@Composable
internal fun DesktopBackHandler(enabled: Boolean, onBack: () -> Unit) {
    // The entry is remembered once, and the two lines below refresh its fields on each
    // composition, so DesktopBack always sees the latest flag and handler without removing and
    // re-adding the entry.
    val entry = remember { DesktopBack.Entry(enabled, onBack) }
    entry.enabled = enabled
    entry.onBack = onBack
    // Keyed on the entry, so it is added once when the handler enters the composition; the
    // returned disposable runs when it leaves.
    DisposableEffect(entry) {
        DesktopBack.add(entry)
        BackHandlerDisposable(entry)
    }
}

/**
 * The prefix for menu items: a filled dot for the selected one, a hollow dot for the rest.
 */
private fun check(selected: Boolean) = if (selected) "● " else "○ "
