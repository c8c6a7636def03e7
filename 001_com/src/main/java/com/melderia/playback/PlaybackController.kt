package com.melderia.playback

import com.melderia.player.Player
import com.melderia.player.SubtitleStyleOverride
import com.melderia.player.TrackType
import com.melderia.player.subtitleAssOverride
import com.melderia.player.subtitleKind
import com.melderia.player.subtitlePositionApplies
import com.melderia.ui.player.formatClock
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * The one place playback commands are actually issued. A view produces a [PlaybackAction]
 * from input and hands it to [perform].
 *
 * The controller does everything it can and reports back, through [perform]'s result, the
 * handful of actions that belong to the view.
 */
class PlaybackController(
    private val player: Player,
    /** Whether a room is active, so local speed/loop can be refused. */
    private val inRoom: () -> Boolean,
    private val skip: (forward: Boolean) -> Unit,
    private val adjustSubtitleScale: (Double) -> Unit,
    private val setSubtitleScale: (Double) -> Unit,
    private val playlistText: () -> String,
    private val trackText: () -> String,
    private val screenshot: (subtitles: Boolean) -> Unit = {},
    private val subtitleOverride: () -> SubtitleStyleOverride = { SubtitleStyleOverride.OFF }
) {
    private var seekMark: Double? = null

    /**
     * The position the user last asked for via the subtitle-position keys or commands.
     *
     * The live `sub-pos` property is not this: while the selected subtitle keeps its own
     * position, `sub-pos` is forced to 100. Remembering the request lets it come back later.
     *
     * Starts at 100 to match mpv's own default, so nothing moves until the user moves it.
     */
    private var userSubPos = 100.0

    /**
     * Make `sub-pos` match what should actually happen for the current track, and apply the
     * subtitle style override for the selected subtitle.
     */
    fun syncSubtitlePlacement() {
        val selected = player.tracks.value.firstOrNull { it.type == TrackType.SUBTITLE && it.selected }
        val kind = subtitleKind(selected?.codec)
        val override = subtitleOverride()
        // A subtitle that keeps its own position forces `sub-pos` to 100 without touching
        // userSubPos, so the user's request comes back when a track that allows positioning is
        // selected.
        val pos = if (selected != null && !subtitlePositionApplies(kind, override)) 100.0
                  else userSubPos
        // This is set even with no subtitle selected, so the remembered position is already in
        // place when one is picked.
        // Whole numbers: mpv before 0.37 takes `sub-pos` as an integer only.
        player.command(arrayOf("set", "sub-pos", pos.roundToInt().toString()))
        // Only with a subtitle selected.
        if (selected != null) {
            player.command(arrayOf("set", "sub-ass-override", subtitleAssOverride(kind, override)))
        }
    }

    /** Back to the default position, immediately. */
    fun resetSubtitlePosition() {
        userSubPos = 100.0
        syncSubtitlePlacement()
        player.showText("Subtitle position: 100")
    }

    /** Whether `sub-pos` would do anything for the selected subtitle right now. */
    private fun subtitlePositionAllowed(): Boolean {
        val selected = player.tracks.value.firstOrNull { it.type == TrackType.SUBTITLE && it.selected }
            ?: return true
        return subtitlePositionApplies(subtitleKind(selected.codec), subtitleOverride())
    }

    /**
     * Apply [action] to the player.
     *
     * Returns whether the action was handled here, so a caller can fall back for the few
     * things only it can do (fullscreen, overlays a view owns).
     */
    fun perform(action: PlaybackAction): Boolean {
        when (action) {
            is PlaybackAction.SeekBy -> player.seekRelative(action.seconds)
            PlaybackAction.SeekStart -> player.seek(0.0)

            is PlaybackAction.Chapter -> when (val step = chapterStep(
                action.forward,
                player.currentPosition(),
                player.state.value.chapters
            )) {
                is ChapterStep.Seek -> player.seek(step.position)
                ChapterStep.NextFile -> skip(true)
                ChapterStep.PreviousFile -> skip(false)
                ChapterStep.Stay -> Unit
            }

            is PlaybackAction.Playlist -> skip(action.forward)

            PlaybackAction.TogglePause -> player.isPaused = !player.isPaused
            PlaybackAction.Play -> player.isPaused = false
            PlaybackAction.Pause -> player.isPaused = true

            is PlaybackAction.SpeedMultiply -> {
                // Returns true when refused, so the caller treats it as handled and does nothing
                // more.
                if (blockedInRoom("Speed follows the room")) return true
                // Kept within 0.1x to 4.0x. For example, 3.0 * 1.5 = 4.5 becomes 4.0.
                val next = (player.state.value.speed * action.factor).coerceIn(0.1, 4.0)
                player.speed = next
                player.showText("Speed ${"%.2f".format(next)}x")
            }
            PlaybackAction.SpeedReset -> {
                if (blockedInRoom("Speed follows the room")) return true
                player.speed = 1.0
                player.showText("Speed 1.00x")
            }

            PlaybackAction.UndoSeek -> {
                // A session-local mark wins over the player's own undo position.
                val target = seekMark ?: player.seekUndoPosition()
                if (target == null) player.showText("Nothing to undo") else player.seek(target)
            }

            PlaybackAction.MarkSeek -> {
                // Each mark replaces the one before, and nothing here clears it, so every later
                // undo returns to the latest mark.
                seekMark = player.currentPosition()
                // seekMark was assigned on the line above, so the `!!` cannot fail.
                player.showText("Marked ${formatClock(seekMark!!)}")
            }

            PlaybackAction.ResetAll -> resetAll()

            is PlaybackAction.FrameStep -> {
                // Frame stepping moves the position, so it is recorded as the user's own seek, the
                // same as sub-seek below.
                player.markUserSeek()
                val frameCommand = if (action.forward) "frame-step" else "frame-back-step"
                // A false result from the command means the step didn't happen, so the user is
                // told.
                if (!player.command(arrayOf(frameCommand))) player.showText("Can't step a frame")
            }

            PlaybackAction.AbLoop -> {
                if (blockedInRoom("Looping stays off in a room")) return true
                player.command(arrayOf("ab-loop"))
                player.showText("A-B loop")
            }

            PlaybackAction.LoopFile -> {
                if (blockedInRoom("Looping stays off in a room")) return true
                player.command(arrayOf("cycle-values", "loop-file", "inf", "no"))
                // The value is read back after cycling so the message names the new state. "file"
                // stands in if it can't be read.
                player.showText("Loop ${player.propertyString("loop-file") ?: "file"}")
            }

            PlaybackAction.Reload -> reload()

            PlaybackAction.HwdecToggle -> {
                player.command(arrayOf("cycle-values", "hwdec", "no", "auto"))
                player.showText("Hardware decoding: ${player.propertyString("hwdec") ?: "auto"}")
            }

            PlaybackAction.CycleEdition -> {
                player.command(arrayOf("cycle", "edition"))
                player.showText("Edition")
            }

            PlaybackAction.ShowPlaylist ->
                player.showText(playlistText().ifBlank { "Playlist is empty" }, 4000)
            PlaybackAction.ShowTracks ->
                player.showText(trackText().ifBlank { "No tracks" }, 4000)
            PlaybackAction.ShowProgress -> {
                val state = player.state.value
                // Speed is appended only when it differs from 1.0.
                val speed = if (state.speed != 1.0) "  ${"%.2f".format(state.speed)}x" else ""
                player.showText(
                    "${formatClock(player.currentPosition())} / ${formatClock(state.duration)}$speed"
                )
            }
            PlaybackAction.OsdLevel -> {
                player.command(arrayOf("cycle-values", "osd-level", "3", "1"))
                player.showText("OSD ${player.propertyString("osd-level") ?: ""}")
            }

            is PlaybackAction.SubtitleScaleBy -> adjustSubtitleScale(action.delta)

            is PlaybackAction.SubSeek -> {
                player.markUserSeek()
                player.command(arrayOf("sub-seek", action.direction.toString()))
            }

            is PlaybackAction.SubStep ->
                player.command(arrayOf("sub-step", action.direction.toString()))

            is PlaybackAction.AudioDelay -> {
                // The delta goes onto the user's delay, not a raw property, so repeated presses
                // add up. For example, 0.1 twice gives 0.2.
                val next = player.userAudioDelay() + action.delta
                player.setUserAudioDelay(next)
                player.showText("Audio delay: ${signedMillis(next)}")
            }

            is PlaybackAction.Adjust -> {
                // Refused before `add`, so userSubPos and the live value stay as they were.
                // Returning true still counts as handled, so the view adds no fallback of its own.
                if (action.property == "sub-pos" && !subtitlePositionAllowed()) {
                    player.showText("This subtitle keeps its own position")
                    return true
                }
                player.add(action.property, action.delta)
                // Read the property back rather than assuming the new value: mpv clamps.
                val value = player.propertyDouble(action.property)
                // The user moved it, so their number is the one to remember.
                if (action.property == "sub-pos" && value != null) userSubPos = value
                player.showText(
                    if (value == null) action.label
                    else "${action.label}: ${formatNumber(value)}"
                )
            }

            is PlaybackAction.SetProperty -> {
                player.command(arrayOf("set", action.property, action.value))
                player.showText(action.label)
            }

            is PlaybackAction.AdjustPair -> {
                player.add(action.xProperty, action.x)
                player.add(action.yProperty, action.y)
                player.showText(action.label)
            }

            is PlaybackAction.CycleProperty -> {
                player.cycle(action.property, action.down)
                // The string form names a choice that a number would only hint at.
                val value = player.propertyString(action.property)
                player.showText(
                    if (value.isNullOrBlank()) action.label else "${action.label}: $value"
                )
            }

            is PlaybackAction.CycleValues -> {
                player.command(arrayOf("cycle-values", action.property, *action.values.toTypedArray()))
                val value = player.propertyString(action.property)
                player.showText(
                    if (value.isNullOrBlank()) action.label else "${action.label}: $value"
                )
            }

            PlaybackAction.ResetGeometry -> { geometryIdentity(); player.showText("Zoom reset") }
            PlaybackAction.ResetPan -> {
                // Resetting the pan also clears the alignment, which shifts the frame too.
                player.command(arrayOf("set", "video-pan-x", "0"))
                player.command(arrayOf("set", "video-pan-y", "0"))
                player.command(arrayOf("set", "video-align-x", "0"))
                player.command(arrayOf("set", "video-align-y", "0"))
                player.showText("Pan reset")
            }
            PlaybackAction.ResetAlign -> {
                player.command(arrayOf("set", "video-align-x", "0"))
                player.command(arrayOf("set", "video-align-y", "0"))
                player.showText("Align reset")
            }
            PlaybackAction.ResetScale -> {
                player.command(arrayOf("set", "video-scale-x", "1"))
                player.command(arrayOf("set", "video-scale-y", "1"))
                player.command(arrayOf("set", "video-zoom", "0"))
                player.showText("Scale reset")
            }
            PlaybackAction.ResetRotate -> {
                player.command(arrayOf("set", "video-rotate", "0"))
                player.showText("Rotate reset")
            }

            is PlaybackAction.Volume -> platformAdjustVolume(action.delta)
            PlaybackAction.Mute -> platformToggleMute()

            // Fullscreen belongs to the view; reported as unhandled so the view can do its part.
            PlaybackAction.Fullscreen -> return false
            is PlaybackAction.Screenshot -> screenshot(action.subtitles)
            PlaybackAction.ScreenshotEachFrame -> {
                if (!player.command(arrayOf("screenshot", "each-frame"))) {
                    player.showText("Not available")
                }
            }

            // These belong to the view. Returning false lets it act on them.
            PlaybackAction.ToggleControls,
            PlaybackAction.SkipSegment,
            PlaybackAction.FocusChat,
            PlaybackAction.TogglePip,
            PlaybackAction.ToggleMic -> return false
        }
        // Every branch that doesn't return early was handled here.
        return true
    }

    /**
     * Scroll zoom about a point of the frame.
     *
     * After changing zoom by `delta`, the pan, which mpv counts in sizes of the zoomed frame, is
     * shifted against the anchor's offset from the centre, so the point under the cursor stays in place.
     */
    fun zoomAt(delta: Double, xFraction: Double, yFraction: Double) {
        // A property that can't be read counts as 0, which is the neutral zoom and pan.
        val zoom = player.propertyDouble("video-zoom") ?: 0.0
        val panX = player.propertyDouble("video-pan-x") ?: 0.0
        val panY = player.propertyDouble("video-pan-y") ?: 0.0
        // `video-zoom` is a log2 factor, so adding delta multiplies the size by 2^delta. For
        // example, delta 1 gives scale 2, and the pan is worked out with that factor.
        val scale = 2.0.pow(delta)
        // Offset of the anchor from the frame's centre, in fractions of the unzoomed frame.
        val ox = (xFraction - 0.5).coerceIn(-0.5, 0.5)
        val oy = (yFraction - 0.5).coerceIn(-0.5, 0.5)
        player.command(arrayOf("set", "video-zoom", (zoom + delta).toString()))
        // Example: zoom 0, panX 0, xFraction 0.75, delta 1 gives ox 0.25, and the new pan is 0 -
        // 0.25*(2-1)/2 = -0.125. The point under the cursor stays put.
        player.command(arrayOf("set", "video-pan-x", (panX - ox * (scale - 1) / 2.0.pow(zoom + delta)).toString()))
        player.command(arrayOf("set", "video-pan-y", (panY - oy * (scale - 1) / 2.0.pow(zoom + delta)).toString()))
        player.showText("Zoom: ${formatNumber(zoom + delta)}")
    }

    /**
     * Put speed, loops, subtitle, audio delay, geometry, picture and OSD settings back to
     * their defaults.
     */
    private fun resetAll() {
        player.speed = 1.0
        // Loop controls.
        player.command(arrayOf("set", "ab-loop-a", "no"))
        player.command(arrayOf("set", "ab-loop-b", "no"))
        player.command(arrayOf("set", "loop-file", "no"))
        // Subtitle controls.
        player.command(arrayOf("set", "sub-delay", "0"))
        // userSubPos is reset before the sync below so the sync applies 100 and not the old
        // request.
        userSubPos = 100.0
        player.command(arrayOf("set", "sub-pos", "100"))
        player.command(arrayOf("set", "sub-visibility", "yes"))
        player.command(arrayOf("set", "secondary-sub-visibility", "yes"))
        player.command(arrayOf("set", "secondary-sid", "no"))
        // The scale and the fixed `sub-pos` are set first, so the sync that follows can still
        // force the position and set `sub-ass-override` for the selected track.
        setSubtitleScale(1.0)
        syncSubtitlePlacement()
        player.command(arrayOf("set", "sub-ass-use-video-data", "yes"))
        player.command(arrayOf("set", "sub-forced-events-only", "no"))
        // Audio delay.
        player.setUserAudioDelay(0.0)
        // Geometry.
        geometryIdentity()
        // geometryIdentity leaves the scale and rotation alone, so they are reset here.
        player.command(arrayOf("set", "video-scale-x", "1"))
        player.command(arrayOf("set", "video-scale-y", "1"))
        player.command(arrayOf("set", "video-rotate", "0"))
        player.command(arrayOf("set", "video-aspect-override", "no"))
        // Picture controls.
        listOf("contrast", "brightness", "gamma", "saturation").forEach {
            player.command(arrayOf("set", it, "0"))
        }
        player.command(arrayOf("set", "deband", "no"))
        player.command(arrayOf("set", "deinterlace", "no"))
        // OSD level.
        player.command(arrayOf("set", "osd-level", "1"))
        player.showText("Reset")
    }

    /** The exact-fit geometry: no zoom, no panscan, no pan, no alignment. */
    private fun geometryIdentity() {
        player.command(arrayOf("set", "video-zoom", "0"))
        player.command(arrayOf("set", "panscan", "0"))
        player.command(arrayOf("set", "video-pan-x", "0"))
        player.command(arrayOf("set", "video-pan-y", "0"))
        player.command(arrayOf("set", "video-align-x", "0"))
        player.command(arrayOf("set", "video-align-y", "0"))
    }

    /** Restart the current file at the current position, keeping the paused state. */
    private fun reload() {
        // With no url there is nothing to reload, and no message is shown.
        val url = player.state.value.url ?: return
        player.showText("Reloading current file...")
        // The position and pause state are read before loading, so playback restarts where it was
        // and in the same play or pause state.
        player.load(url, paused = player.isPaused, start = player.currentPosition())
    }

    /** On the desktop the volume is mpv's own; mpv clamps it to `volume-max`. */
    private fun platformAdjustVolume(delta: Double) {
        player.add("volume", delta)
        player.showText("Volume: ${formatNumber(player.propertyDouble("volume") ?: 0.0)}%")
    }

    private fun platformToggleMute() {
        player.cycle("mute")
        player.showText(if (player.propertyString("mute") == "yes") "Muted" else "Unmuted")
    }

    /** In a room, refuse the local change and tell the user why. */
    private fun blockedInRoom(message: String): Boolean {
        // Outside a room this returns false and the action goes ahead.
        if (!inRoom()) return false
        player.showText(message)
        return true
    }
}
