package com.melderia.player

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Плеер: общий интерфейс, за которым скрыт конкретный бэкенд воспроизведения.
 */
interface Player {
    val state: StateFlow<PlaybackState>
    val tracks: StateFlow<List<Track>>
    val events: SharedFlow<PlayerEvent>

    /**
     * By default the media opens paused at the start, so a caller wanting immediate playback must
     * pass paused = false.
     */
    fun load(url: String, mediaTitle: String? = null, paused: Boolean = true, start: Double = 0.0)
    fun stop()

    /** Явная перемотка. */
    fun seek(position: Double)

    /** Перемотка по синхронизации; по умолчанию то же самое, что [seek]. */
    fun seekFromSync(position: Double) = seek(position)

    fun seekRelative(offset: Double)
    /** Playback speed factor; setting it changes the speed. */
    var speed: Double

    // Команды в стиле mpv ("add"/"cycle"); по умолчанию ничего не делают.
    fun add(property: String, delta: Double) {}
    /**
     * The default ignores both the property and the direction, unlike command(), which reports
     * false when nothing was done.
     */
    fun cycle(property: String, down: Boolean = false) {}

    /**
     * Сырые аргументы mpv-команды (например ["add","volume","5"],
     * ["cycle","pause"]). Возвращает true, если бэкенд её выполнил;
     * по умолчанию false.
     */
    fun command(args: Array<out String>): Boolean = false

    /** Только сигнал намерения - никакой перемотки сам по себе. */
    fun markUserSeek() {}
    /**
     * Null by default, meaning there is no position to return to; markUserSeek also does nothing
     * unless overridden.
     */
    fun seekUndoPosition(): Double? = null

    /**
     * The default keeps no state: the value is dropped and userAudioDelay() keeps returning 0.0,
     * so a backend should override both together.
     */
    fun setUserAudioDelay(seconds: Double) {}
    fun userAudioDelay(): Double = 0.0

    /** Числовое mpv-свойство, null если неизвестно/недоступно. */
    fun propertyDouble(name: String): Double? = null

    /** Строковое mpv-свойство, null если неизвестно. */
    fun propertyString(name: String): String? = null

    fun selectTrack(type: TrackType, id: Int?)

    /** Локальный масштаб субтитров; по умолчанию ничего не делает. */
    fun setSubtitleScale(scale: Double) {}
    /** Текущий локальный масштаб субтитров из [setSubtitleScale]; 1.0, когда
     * движок его не переопределяет. */
    fun subtitleScale(): Double = 1.0

    /** Короткий экранный текст. */
    fun showText(text: String, durationMs: Int = 3000)

    /** Снимок кадра в [path]; возвращает true при успехе. По умолчанию не поддерживается. */
    fun screenshot(path: String, subtitles: Boolean = true): Boolean = false

    val isFileLoaded: Boolean
    /** Setting it pauses or resumes playback. */
    var isPaused: Boolean
    val duration: Double
    fun currentPosition(): Double

    /** Была ли последняя перемотка пользовательской; true по умолчанию. */
    val userSeeked: Boolean get() = true

    /** Обложка текущего трека в байтах или null; по умолчанию всегда null. */
    val coverArt: StateFlow<ByteArray?> get() = NoCover

    /** Цвет визуализатора как 0xRRGGBB; по умолчанию ничего не делает. */
    fun setAudioVisualizerColor(rgb: Int) {}

    /** Debug mode: while on, [debugInfo] carries facts and the engine log; null while off. */
    var debugMode: Boolean
    val debugInfo: StateFlow<PlayerDebugInfo?>
}

/** Значение по умолчанию для [Player.coverArt]: всегда null. */
private val NoCover: StateFlow<ByteArray?> = MutableStateFlow(null)
