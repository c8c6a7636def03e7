/*
 * Finds clock-style times such as 1:02:03 or 12:34 in text and converts each to seconds, dropping
 * matches that overlap excluded link ranges or exceed field limits.
 */
package com.melderia.ui.chat

import kotlin.text.Regex

internal object ChatTimestamps {
    fun find(text: String, exclude: List<ChatLink> = emptyList()): List<ChatTimestamp> {
        if (text.isEmpty() || ':' !in text) return emptyList()

        return finder.findAll(text).mapNotNull { match ->
            val start = match.range.first
            val end = match.range.last + 1 // matched group 0 span end
            if (exclude.any { start < it.end && end > it.start }) return@mapNotNull null

            val hours = match.groupValues[1].takeIf { it.isNotEmpty() }?.toIntOrNull()
            val minutes = match.groupValues[2].toIntOrNull() ?: return@mapNotNull null
            val seconds = match.groupValues[3].toIntOrNull() ?: return@mapNotNull null
            // With hours, minutes stop at 59; without hours, they go up to 599, so 125:30 gives
            // 7530 seconds.
            if (hours != null) {
                if (hours !in 0..99 || minutes !in 0..59) return@mapNotNull null
            } else if (minutes !in 0..599) {
                return@mapNotNull null
            }
            ChatTimestamp(start, end, (hours ?: 0) * 3600 + minutes * 60 + seconds)
        }.toList()
    }

    /**
     * Lookarounds reject times embedded in words or paths, and an optional leading @ is kept in
     * the span.
     */
    private val finder = Regex(
        "(?<![A-Za-z0-9:/._-])@?(?:(\\d{1,2}):)?(\\d{1,3}):([0-5]\\d)(?![A-Za-z0-9:/._-])",
    )
}
