package com.melderia.ui.chat

/** One span of a chat line that becomes clickable: a URL or a playback timestamp. */
sealed interface ChatSpan {
    val start: Int
    /**
     * Exclusive end, so body.substring(start, end) is exactly the span text.
     */
    val end: Int // exclusive

    /** A link. [openUrl] is the address the link opens. */
    data class Url(
        override val start: Int,
        override val end: Int,
        val openUrl: String,
    ) : ChatSpan

    /**
     * A playback timestamp like `12:30` or `1:02:45`; [seconds] is the offset
     * a tap seeks to.
     */
    data class Timestamp(
        override val start: Int,
        override val end: Int,
        val seconds: Int,
    ) : ChatSpan
}
