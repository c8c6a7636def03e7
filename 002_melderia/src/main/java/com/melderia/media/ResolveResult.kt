package com.melderia.media

/** Результат разрешения имени файла → воспроизводимая медиа. */
sealed interface ResolveResult {
    /** Точно нашли медиа: [item] = карточка каталога, [playable] = файл для плеера. */
    data class Found(
        val item: MediaItem,
        val playable: PlayableMedia,
        val matchedBy: MatchKind,
    ) : ResolveResult

    /** Не нашли медиа по имени файла; [reason] — причина. */
    data class NotFound(val fileName: String, val reason: String) : ResolveResult
}
