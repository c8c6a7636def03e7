/*
 * Defines every playback command as one closed set of variants, so a `when` over `PlaybackAction`
 * can be checked for exhaustiveness. Data classes carry their parameters and compare by value,
 * while data objects are single instances. Each variant inherits both flags as false and overrides
 * only the ones it needs.
 */
package com.melderia.playback

/**
 * Playback commands. [showsControls] tells whether an action reveals the
 * control layer; [repeats] tells whether an action repeats.
 */
sealed interface PlaybackAction {
    /**
     * These getters supply false to every variant that does not override them, so adding a variant
     * without overrides makes it neither show controls nor repeat.
     */
    val showsControls: Boolean get() = false
    val repeats: Boolean get() = false

    /**
     * Only this seek variant repeats, while `SeekStart` shows controls but does not repeat; two
     * `SeekBy(5.0)` values are equal, being data classes.
     */
    data class SeekBy(val seconds: Double) : PlaybackAction { override val repeats = true }
    data object SeekStart : PlaybackAction { override val showsControls = true }

    data class Chapter(val forward: Boolean) : PlaybackAction { override val showsControls = true }
    data class Playlist(val forward: Boolean) : PlaybackAction { override val showsControls = true }
    data object TogglePause : PlaybackAction { override val showsControls = true }
    data object Play : PlaybackAction { override val showsControls = true }
    data object Pause : PlaybackAction { override val showsControls = true }

    /**
     * Repeats but leaves the control layer hidden, and `SpeedReset` sets neither flag.
     */
    data class SpeedMultiply(val factor: Double) : PlaybackAction { override val repeats = true }
    data object SpeedReset : PlaybackAction

    data object UndoSeek : PlaybackAction { override val showsControls = true }
    data object MarkSeek : PlaybackAction
    data object ResetAll : PlaybackAction
    data class FrameStep(val forward: Boolean) : PlaybackAction
    data object AbLoop : PlaybackAction
    data object LoopFile : PlaybackAction
    data object Reload : PlaybackAction
    data object HwdecToggle : PlaybackAction
    data object CycleEdition : PlaybackAction

    data object ShowPlaylist : PlaybackAction
    data object ShowTracks : PlaybackAction
    data object ShowProgress : PlaybackAction
    data object OsdLevel : PlaybackAction

    data class SubtitleScaleBy(val delta: Double) : PlaybackAction
    /**
     * The direction is a plain `Int` with no range check here, unlike the `Boolean` forward flags
     * used by `Chapter` and `FrameStep`.
     */
    data class SubSeek(val direction: Int) : PlaybackAction
    data class SubStep(val direction: Int) : PlaybackAction
    data class AudioDelay(val delta: Double) : PlaybackAction { override val repeats = true }

    /**
     * The property name and label are free strings that this type does not validate.
     */
    data class Adjust(val property: String, val delta: Double, val label: String) : PlaybackAction { override val repeats = true }
    data class SetProperty(val property: String, val value: String, val label: String) : PlaybackAction
    /** Adjusts two properties in one repeating action. */
    data class AdjustPair(val xProperty: String, val x: Double, val yProperty: String, val y: Double, val label: String) : PlaybackAction { override val repeats = true }
    /**
     * Because `down` has a default but `label` does not, a caller that omits `down` must pass
     * `label` by name.
     */
    data class CycleProperty(val property: String, val down: Boolean = false, val label: String) : PlaybackAction
    /** Cycles [property] through [values]. */
    data class CycleValues(val property: String, val values: List<String>, val label: String) : PlaybackAction
    data object ResetGeometry : PlaybackAction
    data object ResetPan : PlaybackAction
    data object ResetAlign : PlaybackAction
    data object ResetScale : PlaybackAction
    data object ResetRotate : PlaybackAction

    /**
     * Of all the variants, only `Volume` sets both flags to true.
     */
    data class Volume(val delta: Double) : PlaybackAction { override val showsControls = true; override val repeats = true }
    data object Mute : PlaybackAction { override val showsControls = true }
    data object ToggleMic : PlaybackAction { override val showsControls = true }
    data object Fullscreen : PlaybackAction { override val showsControls = true }

    data class Screenshot(val subtitles: Boolean) : PlaybackAction
    data object ScreenshotEachFrame : PlaybackAction

    /**
     * Does not set `showsControls`, so it stays false.
     */
    data object ToggleControls : PlaybackAction
    data object SkipSegment : PlaybackAction
    data object FocusChat : PlaybackAction { override val showsControls = true }
    data object TogglePip : PlaybackAction

}
