/*
 * Turns the player's position and chapter list into a chapter-jump decision, and turns key presses
 * into playback actions. chapterStep finds the chapter around the position, using a small
 * tolerance so that nearby times count as the same spot. It returns a seek, a stay or a move to
 * another file. playbackAction sends a key to one of three tables based on its modifiers. The two
 * formatting helpers turn numbers into display text.
 */
package com.melderia.playback

import androidx.compose.ui.input.key.Key
import com.melderia.player.Chapter
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Default for chapterStep's threshold, in seconds: backing up past this much of a chapter restarts
 * that chapter instead of leaving it.
 */
const val CHAPTER_SEEK_THRESHOLD = 5.0

/** Positions closer than this (in seconds) count as the same position. */
private const val SAME_POSITION = 0.05

/**
 * Decides where a chapter jump goes. Going back restarts the current chapter
 * when more than [threshold] seconds of it have played, otherwise it goes to
 * the previous chapter; past either end the step moves to another file.
 */
fun chapterStep(
    forward: Boolean,
    position: Double,
    chapters: List<Chapter>,
    threshold: Double = CHAPTER_SEEK_THRESHOLD,
): ChapterStep {
    // With no chapters there is nothing to seek within, so any step moves to the next or previous
    // file.
    if (chapters.isEmpty()) {
        return if (forward) ChapterStep.NextFile else ChapterStep.PreviousFile
    }
    // The tolerance lets a position just short of the first chapter count as inside it. With the
    // first chapter at 10, position 9.9 is before it (9.95 < 10), but 9.96 is not (10.01 ≥ 10).
    val beforeFirst = position + SAME_POSITION < chapters.first().time
    if (forward) {
        // Takes the first chapter that starts more than the tolerance after the position. At 29.97
        // a chapter at 30 is skipped (30.02 > 30 is false), so a jump made right at a chapter
        // start goes on to the following one.
        val next = if (beforeFirst) chapters.first() else chapters.firstOrNull { it.time > position + SAME_POSITION }
        // No later chapter means the step goes past the end into the next file.
        return if (next == null) ChapterStep.NextFile else seekOrStay(position, next.time)
    }
    // Going back from before the first chapter leaves the file, because no earlier chapter exists.
    if (beforeFirst) {
        return ChapterStep.PreviousFile
    }
    // Picks the last chapter that has started, with tolerance, as the current one. coerceAtLeast
    // keeps the index in range if no chapter matches.
    val index = chapters.indexOfLast { it.time <= position + SAME_POSITION }.coerceAtLeast(0)
    val start = chapters[index].time
    // With the default threshold and a chapter starting at 100, position 107 has played 7 s, so it
    // restarts at 100. Position 103 has played only 3 s, so it falls through to the previous
    // chapter.
    if (position - start > threshold) {
        return seekOrStay(position, start)
    }
    // Otherwise the current chapter is the first one and only a little of it has played, so the
    // step falls through to the previous file.
    if (index > 0) {
        return seekOrStay(position, chapters[index - 1].time)
    }
    return ChapterStep.PreviousFile
}

/**
 * Returns Stay when the target is within the tolerance of the position, so no seek is issued for a
 * jump that would not move. Position 100.02 with target 100 gives Stay.
 */
private fun seekOrStay(position: Double, target: Double): ChapterStep =
    if (abs(position - target) < SAME_POSITION) ChapterStep.Stay else ChapterStep.Seek(target)

/**
 * Maps a key with its modifiers to a playback action; Ctrl+Alt maps to nothing.
 * Shifted digits and minus stand for the symbols printed on the same keys.
 */
fun playbackAction(
    key: Key,
    shift: Boolean = false,
    ctrl: Boolean = false,
    alt: Boolean = false,
): PlaybackAction? = when {
    // Ctrl+Alt together is tested first and yields nothing. Alt wins over Ctrl only when one of
    // them is held. Shift is passed on to whichever table is chosen.
    ctrl && alt -> null
    alt -> altAction(key, shift)
    ctrl -> ctrlAction(key, shift)
    else -> plainAction(key, shift)
}

/**
 * Table used when neither Ctrl nor Alt is held. For the arrow keys, Shift selects the smaller
 * step. Keys not listed return null.
 */
private fun plainAction(key: Key, shift: Boolean): PlaybackAction? = when (key) {
    Key.Spacebar, Key.K -> PlaybackAction.TogglePause
    Key.P -> if (shift) PlaybackAction.ShowProgress else PlaybackAction.TogglePause
    Key.DirectionLeft -> PlaybackAction.SeekBy(if (shift) -1.0 else -5.0)
    Key.DirectionRight -> PlaybackAction.SeekBy(if (shift) 1.0 else 5.0)
    Key.DirectionUp -> PlaybackAction.SeekBy(if (shift) 5.0 else 60.0)
    Key.DirectionDown -> PlaybackAction.SeekBy(if (shift) -5.0 else -60.0)
    Key.MoveHome -> PlaybackAction.SeekStart
    Key.PageUp -> if (shift) PlaybackAction.SeekBy(600.0) else PlaybackAction.Chapter(true)
    Key.PageDown -> if (shift) PlaybackAction.SeekBy(-600.0) else PlaybackAction.Chapter(false)
    Key.MediaFastForward -> PlaybackAction.SeekBy(60.0)
    Key.MediaRewind -> PlaybackAction.SeekBy(-60.0)
    Key.Period -> if (shift) PlaybackAction.Playlist(true) else PlaybackAction.FrameStep(true)
    Key.Comma -> if (shift) PlaybackAction.Playlist(false) else PlaybackAction.FrameStep(false)
    Key.Backspace -> if (shift) PlaybackAction.UndoSeek else PlaybackAction.SpeedReset
    Key.LeftBracket -> PlaybackAction.SpeedMultiply(if (shift) 0.5 else 1.0 / 1.1)
    Key.RightBracket -> PlaybackAction.SpeedMultiply(if (shift) 2.0 else 1.1)
    Key.L -> if (shift) PlaybackAction.LoopFile else PlaybackAction.AbLoop
    Key.F8 -> PlaybackAction.ShowPlaylist
    Key.F9 -> PlaybackAction.ShowTracks
    // O and Enter share one branch. O shows progress (or cycles the OSD level with Shift), while
    // either Enter key goes forward in the playlist.
    Key.O, Key.Enter, Key.NumPadEnter -> if (key == Key.O) {
        if (shift) PlaybackAction.OsdLevel else PlaybackAction.ShowProgress
    } else PlaybackAction.Playlist(true)
    Key.N -> if (shift) PlaybackAction.Playlist(false) else PlaybackAction.Playlist(true)
    Key.MediaNext -> PlaybackAction.Playlist(true)
    Key.MediaPrevious -> PlaybackAction.Playlist(false)
    Key.Z -> PlaybackAction.Adjust("sub-delay", if (shift) 0.1 else -0.1, "Subtitle delay")
    Key.X -> PlaybackAction.Adjust("sub-delay", 0.1, "Subtitle delay")
    Key.G -> PlaybackAction.SubtitleScaleBy(0.1)
    Key.F -> if (shift) PlaybackAction.SubtitleScaleBy(-0.1) else PlaybackAction.Fullscreen
    Key.F11 -> PlaybackAction.Fullscreen
    Key.R -> PlaybackAction.Adjust("sub-pos", if (shift) 1.0 else -1.0, "Subtitle position")
    Key.T -> PlaybackAction.Adjust("sub-pos", 1.0, "Subtitle position")
    Key.V -> if (shift) PlaybackAction.CycleProperty("sub-ass-use-video-data", label = "ASS video data")
    else PlaybackAction.CycleProperty("sub-visibility", label = "Subtitles")
    Key.U -> PlaybackAction.CycleValues("sub-ass-override", listOf("force", "scale"), "ASS override")
    // Shift is passed through as CycleProperty's second argument here, rather than choosing a
    // different action.
    Key.J -> PlaybackAction.CycleProperty("sid", shift, "Subtitles")
    // Shift changes Three from lowering brightness to cycling the "aid" property.
    Key.Three -> if (shift) PlaybackAction.CycleProperty("aid", label = "Audio") else PlaybackAction.Adjust("brightness", -1.0, "Brightness")
    // Minus is mapped only with Shift; plain Minus gives null.
    Key.Minus -> if (shift) PlaybackAction.CycleProperty("vid", label = "Video") else null
    Key.One -> PlaybackAction.Adjust("contrast", -1.0, "Contrast")
    Key.Two -> PlaybackAction.Adjust("contrast", 1.0, "Contrast")
    Key.Four -> PlaybackAction.Adjust("brightness", 1.0, "Brightness")
    Key.Five -> PlaybackAction.Adjust("gamma", -1.0, "Gamma")
    Key.Six -> PlaybackAction.Adjust("gamma", 1.0, "Gamma")
    Key.Seven -> PlaybackAction.Adjust("saturation", -1.0, "Saturation")
    // Shift+Eight raises the volume by the same amount as Zero. Without Shift it raises
    // saturation.
    Key.Eight -> if (shift) PlaybackAction.Volume(2.0) else PlaybackAction.Adjust("saturation", 1.0, "Saturation")
    Key.Nine -> PlaybackAction.Volume(-2.0)
    Key.Zero -> PlaybackAction.Volume(2.0)
    Key.Slash, Key.NumPadDivide -> PlaybackAction.Volume(-2.0)
    Key.NumPadMultiply -> PlaybackAction.Volume(2.0)
    Key.W -> PlaybackAction.Adjust("panscan", if (shift) 0.1 else -0.1, "Panscan")
    Key.E -> if (shift) PlaybackAction.CycleEdition else PlaybackAction.Adjust("panscan", 0.1, "Panscan")
    // A is mapped only with Shift. It cycles the aspect override through the four listed values.
    Key.A -> if (shift) PlaybackAction.CycleValues("video-aspect-override", listOf("16:9", "4:3", "2.35:1", "no"), "Aspect") else null
    Key.B -> PlaybackAction.CycleProperty("deband", label = "Deband")
    Key.D -> PlaybackAction.CycleProperty("deinterlace", label = "Deinterlace")
    // Plain S passes true and Shift+S passes false, the same values F5 and F6 pass.
    Key.S -> PlaybackAction.Screenshot(!shift)
    Key.F5 -> PlaybackAction.Screenshot(true)
    Key.F6 -> PlaybackAction.Screenshot(false)
    Key.M -> PlaybackAction.Mute
    Key.H -> PlaybackAction.ToggleControls
    Key.Y -> PlaybackAction.SkipSegment
    Key.C -> PlaybackAction.FocusChat
    Key.F12 -> PlaybackAction.TogglePip
    Key.NumPad1 -> PlaybackAction.Adjust("video-zoom", -0.01, "Zoom")
    Key.NumPad2 -> PlaybackAction.Adjust("video-scale-y", -0.01, "Vertical scale")
    Key.NumPad4 -> PlaybackAction.Adjust("video-scale-x", -0.01, "Horizontal scale")
    Key.NumPad5 -> PlaybackAction.ResetScale
    Key.NumPad6 -> PlaybackAction.Adjust("video-scale-x", 0.01, "Horizontal scale")
    Key.NumPad8 -> PlaybackAction.Adjust("video-scale-y", 0.01, "Vertical scale")
    Key.NumPad9 -> PlaybackAction.Adjust("video-zoom", 0.01, "Zoom")
    else -> null
}

/**
 * Table used when Ctrl is held without Alt. The numpad keys form a grid around 5, which resets the
 * pan. Diagonal keys change both pan axes at once through AdjustPair, and straight keys change one
 * axis.
 */
private fun ctrlAction(key: Key, shift: Boolean): PlaybackAction? = when (key) {
    Key.DirectionLeft -> if (shift) PlaybackAction.SubStep(-1) else PlaybackAction.SubSeek(-1)
    Key.DirectionRight -> if (shift) PlaybackAction.SubStep(1) else PlaybackAction.SubSeek(1)
    Key.Equals, Key.Plus -> PlaybackAction.AudioDelay(0.1)
    Key.NumPadAdd -> PlaybackAction.AudioDelay(0.1)
    Key.Minus -> PlaybackAction.AudioDelay(-0.1)
    Key.NumPadSubtract -> PlaybackAction.AudioDelay(-0.1)
    Key.Backspace -> if (shift) PlaybackAction.MarkSeek else PlaybackAction.ResetAll
    Key.M -> PlaybackAction.ToggleMic
    Key.R -> PlaybackAction.Reload
    Key.H -> PlaybackAction.HwdecToggle
    Key.S -> PlaybackAction.Screenshot(true)
    Key.NumPad1 -> PlaybackAction.AdjustPair("video-pan-x", -0.01, "video-pan-y", 0.01, "Pan")
    Key.NumPad2 -> PlaybackAction.Adjust("video-pan-y", 0.01, "Pan")
    Key.NumPad3 -> PlaybackAction.AdjustPair("video-pan-x", 0.01, "video-pan-y", 0.01, "Pan")
    Key.NumPad4 -> PlaybackAction.Adjust("video-pan-x", -0.01, "Pan")
    Key.NumPad5 -> PlaybackAction.ResetPan
    Key.NumPad6 -> PlaybackAction.Adjust("video-pan-x", 0.01, "Pan")
    Key.NumPad7 -> PlaybackAction.AdjustPair("video-pan-x", -0.01, "video-pan-y", -0.01, "Pan")
    Key.NumPad8 -> PlaybackAction.Adjust("video-pan-y", -0.01, "Pan")
    Key.NumPad9 -> PlaybackAction.AdjustPair("video-pan-x", 0.01, "video-pan-y", -0.01, "Pan")
    // End, PageDown, Home and PageUp move both alignment axes together, each toward a different
    // corner.
    Key.MoveEnd -> PlaybackAction.AdjustPair("video-align-x", -0.01, "video-align-y", 0.01, "Align")
    Key.PageDown -> PlaybackAction.AdjustPair("video-align-x", 0.01, "video-align-y", 0.01, "Align")
    Key.MoveHome -> PlaybackAction.AdjustPair("video-align-x", -0.01, "video-align-y", -0.01, "Align")
    Key.PageUp -> PlaybackAction.AdjustPair("video-align-x", 0.01, "video-align-y", -0.01, "Align")
    else -> null
}

/**
 * Table used when Alt is held without Ctrl. Left adds 0.1 to video-pan-x and Right subtracts it,
 * while Up adds to video-pan-y and Down subtracts.
 */
private fun altAction(key: Key, shift: Boolean): PlaybackAction? = when (key) {
    Key.DirectionLeft -> PlaybackAction.Adjust("video-pan-x", 0.1, "Pan")
    Key.DirectionRight -> PlaybackAction.Adjust("video-pan-x", -0.1, "Pan")
    Key.DirectionUp -> PlaybackAction.Adjust("video-pan-y", 0.1, "Pan")
    Key.DirectionDown -> PlaybackAction.Adjust("video-pan-y", -0.1, "Pan")
    Key.Equals, Key.Plus, Key.NumPadAdd -> PlaybackAction.Adjust("video-zoom", 0.1, "Zoom")
    Key.Minus, Key.NumPadSubtract -> PlaybackAction.Adjust("video-zoom", -0.1, "Zoom")
    Key.Backspace -> PlaybackAction.ResetGeometry
    Key.V -> PlaybackAction.CycleProperty("secondary-sub-visibility", label = "Secondary subtitles")
    Key.S -> PlaybackAction.ScreenshotEachFrame
    Key.NumPad1 -> PlaybackAction.Adjust("video-rotate", -1.0, "Rotate")
    Key.NumPad3 -> PlaybackAction.Adjust("video-rotate", 1.0, "Rotate")
    Key.NumPad5 -> PlaybackAction.ResetRotate
    else -> null
}

/**
 * Rounds seconds to whole milliseconds and adds a plus sign only to positive values. 0.1 gives
 * "+100 ms", -0.1 gives "-100 ms" and 0 gives "0 ms". A NaN input makes roundToInt throw.
 */
internal fun signedMillis(seconds: Double): String {
    val ms = (seconds * 1000).roundToInt()
    return if (ms > 0) "+$ms ms" else "$ms ms"
}

/**
 * Rounds to two decimals through an integer of hundredths, so 1.23456 becomes 123, then "1.23".
 * Whole values keep Double's form, so 2 gives "2.0".
 */
internal fun formatNumber(value: Double): String = ((value * 100).roundToInt() / 100.0).toString()
