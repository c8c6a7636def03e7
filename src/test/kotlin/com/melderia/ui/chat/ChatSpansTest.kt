/*
 * Tests how chat text is split into timestamp and link spans, checking character offsets, ranges
 * and URL trimming, and how offsets in seconds are formatted.
 */
package com.melderia.ui.chat

import kotlin.test.Test
import kotlin.test.assertEquals

class ChatSpansTest {
    @Test
    fun linksAndTimestampsAreFoundInOrder() {
        val text = "at 12:30 see www.example.org/a?t=1:02:03. then 1:02:03!"
        val spans = ChatSpans.find(text)
        assertEquals(
            listOf(
                ChatSpan.Timestamp(3, 8, 750),
                ChatSpan.Url(13, 40, "https://www.example.org/a?t=1:02:03"),
                ChatSpan.Timestamp(47, 54, 3723),
            ),
            spans,
        )
    }

    @Test
    fun timestampRulesRejectOutOfRangeAndGluedForms() {
        // A minute of 60 in h:mm:ss, seconds of 61, and a time glued to a letter or a slash are
        // all rejected.
        assertEquals(emptyList(), ChatTimestamps.find("1:60:00 v1:00 10:61 a/2:00"))
        // 599:59 is the largest accepted minutes form: 35,999 s.
        assertEquals(listOf(599 * 60 + 59), ChatTimestamps.find("599:59").map { it.seconds })
        assertEquals(emptyList(), ChatTimestamps.find("600:00"))
    }

    @Test
    fun onlyHttpAndWwwFormsAreLinksAndTrailingPunctuationIsCut() {
        assertEquals(emptyList(), ChatLinks.find("example.com @alice 203.0.113.4/x www."))
        // The parentheses inside the URL are balanced and stay. The outer ")" and the "." are cut.
        assertEquals(
            listOf("https://en.wikipedia.org/wiki/Foo_(bar)"),
            ChatLinks.find("(see https://en.wikipedia.org/wiki/Foo_(bar)).").map { it.openUrl },
        )
    }

    @Test
    fun formatsOffsetsPastTheHour() {
        // 3,725.9 s gives 1 h 2 min 5 s. The fraction is dropped and hours appear once past the
        // hour.
        assertEquals("1:02:05", formatChatTimestamp(3725.9))
        // A negative offset is shown as 0:00.
        assertEquals("0:00", formatChatTimestamp(-4.0))
    }
}
