package com.melderia.desktop

import androidx.compose.runtime.MutableState

import com.melderia.AppContainer
import com.melderia.playback.PlaybackAction
import com.melderia.ui.mobile.DesktopBack
import com.melderia.ui.mobile.DesktopPip
import com.melderia.ui.mobile.DesktopPlayerInput
import com.melderia.ui.mobile.DesktopRoomPanel
import com.melderia.ui.mobile.PlayerInput

/**
 * Цель аппаратных клавиш окна: режим окна/PIP — через общие [Fullscreen]/pipFromMinimize,
 * «назад» — через [DesktopBack], ввод плеера берётся из [DesktopPlayerInput], а остальное
 * уходит в container.playback.
 */
class MainWindowShortcutTarget(
    private val fullscreen: Fullscreen,
    private val pipFromMinimize: MutableState<Boolean>,
    private val container: AppContainer,
) : ShortcutTarget {
    /**
     * Read straight from fullscreen on every access, with no cached copy.
     */
    override val isFullscreen get() = fullscreen.isFullscreen

    /**
     * Goes through applyFullscreen together with pipFromMinimize, so the window mode and PiP state
     * change as one.
     */
    override fun setFullscreen(on: Boolean) = applyFullscreen(fullscreen, pipFromMinimize, on)

    // Общая диспетчеризация «назад» (DesktopBack).
    override fun back(): Boolean = DesktopBack.dispatch()

    /**
     * Null while DesktopPlayerInput holds no input.
     */
    override val player: PlayerInput? get() = DesktopPlayerInput.input?.value

    // Пропуск сегмента — только при активном промпте; нет промпта → false.
    override fun perform(action: PlaybackAction): Boolean = when (action) {
        // Every action not matched below returns whatever container.playback.perform returns.
        PlaybackAction.SkipSegment ->
            if (container.skips.prompt.value != null) { container.skips.skip(); true } else false
        // «В комнату»: focusChat ставит фокус в чат-поле.
        PlaybackAction.FocusChat -> { DesktopRoomPanel.focusChat(); true }
        // PiP — одна сквозная ячейка [DesktopPip]; всегда true.
        PlaybackAction.TogglePip -> { setPip(fullscreen, pipFromMinimize, !DesktopPip.open); true }
        // Микрофон — только когда показана кнопка микрофона, иначе false.
        PlaybackAction.ToggleMic -> if (container.voice.ui.value.showMicButton) { container.voice.toggleMic(); true } else false
        else -> container.playback.perform(action)
    }
}
