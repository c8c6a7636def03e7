/*
 * Merges link and timestamp spans from chat text into one list sorted by start offset, with each
 * kind toggled by a flag.
 */
package com.melderia.ui.chat

internal object ChatSpans {
    fun find(text: String, includeLinks: Boolean = true, includeTimestamps: Boolean = true): List<ChatSpan> {
        if (text.isEmpty() || (!includeLinks && !includeTimestamps)) return emptyList()

        // Links are needed even when excluded, because timestamp matches that overlap them are
        // dropped.
        val links = ChatLinks.find(text)
        return buildList {
            if (includeLinks) {
                links.forEach { add(ChatSpan.Url(it.start, it.end, it.openUrl)) }
            }
            if (includeTimestamps) {
                ChatTimestamps.find(text, links).forEach {
                    add(ChatSpan.Timestamp(it.start, it.end, it.seconds))
                }
            }
        }.sortedBy { it.start }
    }
}
