package com.melderia.playback

import com.melderia.player.Player
import com.melderia.ui.player.formatClock
import kotlin.math.pow

/**
 * Carries out a [PlaybackAction] on the player. [perform] returns false for the actions it leaves
 * to the caller (fullscreen, controls, segment skip, chat focus, Picture-in-Picture, microphone).
 */
class PlaybackController(
    private val player: Player,
    /** Whether a room is in progress; playback shortcuts the room must own (speed, looping) stop here. */
    private val inRoom: () -> Boolean,
    /** Asks a neighbouring playlist file to play; true for the next one, false for the previous. */
    private val skip: (Boolean) -> Unit,
    /** Changes the subtitle scale by a delta. */
    private val adjustSubtitleScale: (Double) -> Unit,
    /** Sets the subtitle scale to a value; Reset All uses it. */
    private val setSubtitleScale: (Double) -> Unit,
    /** The playlist text shown by ShowPlaylist. */
    private val playlistText: () -> String,
    /** The track list text shown by ShowTracks. */
    private val trackText: () -> String,
    /** Takes a screenshot, with or without subtitles. */
    private val screenshot: (subtitles: Boolean) -> Unit = {},
) {
    /** Position saved by MarkSeek, which UndoSeek returns to. */
    private var seekMark: Double? = null

    /** Carries out [action]; false for the ones the caller applies itself. */
    fun perform(action: PlaybackAction): Boolean {
        when (action) {
            is PlaybackAction.SeekBy -> player.seekRelative(action.seconds)
            PlaybackAction.SeekStart -> player.seek(0.0)
            is PlaybackAction.Chapter -> when (
                val step = chapterStep(action.forward, player.currentPosition(), player.state.value.chapters)
            ) {
                is ChapterStep.Seek -> player.seek(step.position)
                // A chapter step past the last chapter moves to the next playlist file. The branch
                // below moves to the previous one.
                ChapterStep.NextFile -> skip(true)
                ChapterStep.PreviousFile -> skip(false)
                ChapterStep.Stay -> Unit
            }
            is PlaybackAction.Playlist -> skip(action.forward)
            PlaybackAction.TogglePause -> player.isPaused = !player.isPaused
            PlaybackAction.Play -> player.isPaused = false
            PlaybackAction.Pause -> player.isPaused = true
            is PlaybackAction.SpeedMultiply -> if (blockedInRoom("Speed follows the room")) return true else {
                // The clamp keeps speed within 0.1x..4x, e.g. 3.0 * 2.0 gives 4.0, not 6.0.
                val next = (player.state.value.speed * action.factor).coerceIn(0.1, 4.0)
                player.speed = next
                player.showText("Speed ${"%.2f".format(next)}x")
            }
            PlaybackAction.SpeedReset -> if (blockedInRoom("Speed follows the room")) return true else {
                player.speed = 1.0
                player.showText("Speed 1.00x")
            }
            // A marked position wins over the player's own undo point.
            PlaybackAction.UndoSeek -> seekMark?.let(player::seek)
                ?: player.seekUndoPosition()?.let(player::seek)
                ?: player.showText("Nothing to undo")
            PlaybackAction.MarkSeek -> {
                seekMark = player.currentPosition()
                // seekMark was just assigned on the line above, but a var can't be smart-cast,
                // hence the `!!`.
                player.showText("Marked ${formatClock(seekMark!!)}")
            }
            PlaybackAction.ResetAll -> resetAll()
            is PlaybackAction.FrameStep -> {
                player.markUserSeek()
                if (!player.command(arrayOf(if (action.forward) "frame-step" else "frame-back-step")))
                    player.showText("Can't step a frame")
            }
            PlaybackAction.AbLoop -> if (blockedInRoom("Looping stays off in a room")) return true else {
                player.command(arrayOf("ab-loop"))
                player.showText("A-B loop")
            }
            PlaybackAction.LoopFile -> if (blockedInRoom("Looping stays off in a room")) return true else {
                player.command(arrayOf("cycle-values", "loop-file", "inf", "no"))
                // If loop-file can't be read, the message falls back to "Loop file".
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
            // A blank playlist text is replaced, so the message is never empty.
            PlaybackAction.ShowPlaylist -> player.showText(playlistText().ifBlank { "Playlist is empty" }, 4_000)
            PlaybackAction.ShowTracks -> player.showText(trackText().ifBlank { "No tracks" }, 4_000)
            PlaybackAction.ShowProgress -> {
                val state = player.state.value
                // The speed suffix appears only when playback isn't at normal speed.
                val speed = if (state.speed != 1.0) "  ${"%.2f".format(state.speed)}x" else ""
                player.showText(
                    "${formatClock(player.currentPosition())} / ${formatClock(state.duration)}$speed",
                )
            }
            PlaybackAction.OsdLevel -> {
                // osd-level alternates between 3 and 1. If it can't be read, only "OSD " is shown.
                player.command(arrayOf("cycle-values", "osd-level", "3", "1"))
                player.showText("OSD ${player.propertyString("osd-level") ?: ""}")
            }
            is PlaybackAction.SubtitleScaleBy -> adjustSubtitleScale(action.delta)
            is PlaybackAction.SubSeek -> {
                player.markUserSeek()
                player.command(arrayOf("sub-seek", action.direction.toString()))
            }
            is PlaybackAction.SubStep -> player.command(arrayOf("sub-step", action.direction.toString()))
            is PlaybackAction.AudioDelay -> {
                // The delay accumulates, e.g. 0.10 s plus a 0.05 step gives 0.15 s.
                val next = player.userAudioDelay() + action.delta
                player.setUserAudioDelay(next)
                player.showText("Audio delay: ${signedMillis(next)}")
            }
            is PlaybackAction.Adjust -> {
                player.add(action.property, action.delta)
                val now = player.propertyDouble(action.property)
                // If the property can't be read back, only the label is shown, not a stale or
                // guessed value.
                player.showText(if (now == null) action.label else "${action.label}: ${formatNumber(now)}")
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
                val now = player.propertyString(action.property)
                player.showText(if (now.isNullOrBlank()) action.label else "${action.label}: $now")
            }
            is PlaybackAction.CycleValues -> {
                // The values are spread into the command after the property name, so each becomes
                // its own argument.
                player.command(arrayOf("cycle-values", action.property, *action.values.toTypedArray()))
                val now = player.propertyString(action.property)
                player.showText(if (now.isNullOrBlank()) action.label else "${action.label}: $now")
            }
            PlaybackAction.ResetGeometry -> {
                geometryIdentity()
                player.showText("Zoom reset")
            }
            PlaybackAction.ResetPan -> {
                // Pan reset also clears alignment, because either one moves the picture off
                // centre.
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
                // video-zoom is log2, so 0 means a scale of 1.
                player.command(arrayOf("set", "video-zoom", "0"))
                player.showText("Scale reset")
            }
            PlaybackAction.ResetRotate -> {
                player.command(arrayOf("set", "video-rotate", "0"))
                player.showText("Rotate reset")
            }
            is PlaybackAction.Volume -> platformAdjustVolume(action.delta)
            PlaybackAction.Mute -> platformToggleMute()
            // These actions are left to the caller; false tells it to apply them.
            PlaybackAction.Fullscreen -> return false
            PlaybackAction.ToggleControls, PlaybackAction.SkipSegment, PlaybackAction.FocusChat,
            PlaybackAction.TogglePip, PlaybackAction.ToggleMic -> return false
            is PlaybackAction.Screenshot -> screenshot(action.subtitles)
            // Writes every video frame as it is decoded.
            PlaybackAction.ScreenshotEachFrame -> if (!player.command(arrayOf("screenshot", "each-frame")))
                player.showText("Not available")
        }
        // Every handled branch falls through to here, including those that only showed a message.
        return true
    }

    /**
     * Zooms the picture by [delta] steps of log2 scale while keeping the point under
     * ([xFraction], [yFraction]) (view coordinates, 0..1) fixed. Raising `video-zoom` by `d` scales
     * the frame about its centre by `s = 2^d`, so the pan is scaled by `s` and shifted by the
     * anchor's offset from the centre times `(s - 1)`: `video-pan' = video-pan*s + (o - 0.5)*(s-1)`.
     */
    fun zoomAt(delta: Double, xFraction: Double, yFraction: Double) {
        // All three values are read before any set below, so the pan formula uses the pre-zoom
        // pan. A property that can't be read counts as its neutral 0.
        val zoom = player.propertyDouble("video-zoom") ?: 0.0
        val panX = player.propertyDouble("video-pan-x") ?: 0.0
        val panY = player.propertyDouble("video-pan-y") ?: 0.0
        // The scale factor for a log2 step: delta 1 doubles the picture (s = 2), delta -1 halves
        // it (s = 0.5), and delta 0 leaves pan unchanged.
        val s = 2.0.pow(delta)
        // A touch outside the view is clamped to the nearest edge, so the offset stays within half
        // a frame.
        val ox = (xFraction - 0.5).coerceIn(-0.5, 0.5)
        val oy = (yFraction - 0.5).coerceIn(-0.5, 0.5)
        player.command(arrayOf("set", "video-zoom", (zoom + delta).toString()))
        // With s = 2, an anchor at xFraction 0.75 (ox 0.25) and a current pan of 0.1, the new pan
        // is 0.1*2 + 0.25*1 = 0.45.
        player.command(arrayOf("set", "video-pan-x", (panX * s + ox * (s - 1)).toString()))
        player.command(arrayOf("set", "video-pan-y", (panY * s + oy * (s - 1)).toString()))
        player.showText("Zoom: ${formatNumber(zoom + delta)}")
    }

    /** Puts speed, loops, subtitle settings, audio delay and the picture back to their defaults in
     *  one shortcut. */
    private fun resetAll() {
        player.speed = 1.0
        player.command(arrayOf("set", "ab-loop-a", "no"))
        player.command(arrayOf("set", "ab-loop-b", "no"))
        player.command(arrayOf("set", "loop-file", "no"))
        player.command(arrayOf("set", "sub-delay", "0"))
        player.command(arrayOf("set", "sub-pos", "100"))
        player.command(arrayOf("set", "sub-visibility", "yes"))
        player.command(arrayOf("set", "secondary-sub-visibility", "yes"))
        // Turns the secondary subtitle track off.
        player.command(arrayOf("set", "secondary-sid", "no"))
        // Subtitle scale goes through the callback rather than a player property, so the owner of
        // that setting stays in step.
        setSubtitleScale(1.0)
        player.command(arrayOf("set", "sub-ass-override", "yes"))
        player.command(arrayOf("set", "sub-ass-use-video-data", "yes"))
        player.command(arrayOf("set", "sub-forced-events-only", "no"))
        player.setUserAudioDelay(0.0)
        // This zeroes zoom, panscan, pan and alignment. Scale and rotation are reset separately
        // below.
        geometryIdentity()
        player.command(arrayOf("set", "video-scale-x", "1"))
        player.command(arrayOf("set", "video-scale-y", "1"))
        player.command(arrayOf("set", "video-rotate", "0"))
        player.command(arrayOf("set", "video-aspect-override", "no"))
        for (property in listOf("contrast", "brightness", "gamma", "saturation"))
            player.command(arrayOf("set", property, "0"))
        player.command(arrayOf("set", "deband", "no"))
        player.command(arrayOf("set", "deinterlace", "no"))
        player.command(arrayOf("set", "osd-level", "1"))
        player.showText("Reset")
    }

    /** Every property which frames the picture, back to its neutral value. */
    private fun geometryIdentity() {
        for (property in listOf(
            "video-zoom", "panscan", "video-pan-x", "video-pan-y",
            "video-align-x", "video-align-y",
        )) player.command(arrayOf("set", property, "0"))
    }

    /** Loads the current file again at the current position, keeping the pause state. */
    private fun reload() {
        // Without a current url there is nothing to reload, and no message is shown.
        val url = player.state.value.url ?: return
        player.showText("Reloading current file...")
        // Both the pause state and the position are read before the load replaces the file.
        player.load(url, paused = player.isPaused, startSeconds = player.currentPosition())
    }

    /** Shows [message] and returns true while a room is in progress. */
    private fun blockedInRoom(message: String): Boolean {
        // Outside a room, nothing is shown, and the caller goes on to perform the action.
        if (!inRoom()) return false
        player.showText(message)
        return true
    }
}
