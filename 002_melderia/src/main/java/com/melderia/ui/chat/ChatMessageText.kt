package com.melderia.ui.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

/**
 * Builds the annotated text for a chat line, rendering detected links as
 * **clickable** URL spans in the line's colour, underlined.
 *
 * @param sender  Sender label prefix (e.g. "Alice"), or null to omit the prefix.
 * @param body    Message body (may be text + links).
 * @param color   Base text colour for this line.
 * @param openLinks Whether detected links should render as clickable links at all.
 * @param italic  Italic the body (system messages).
 */
internal fun chatLineAnnotated(
    sender: String?,
    body: String,
    color: Color,
    openLinks: Boolean,
    italic: Boolean = false,
): AnnotatedString = buildAnnotatedString {
    if (sender != null) {
        // The sender stays bold and never italic, even for system lines.
        withStyle(SpanStyle(color = color, fontWeight = FontWeight.Bold)) { append(sender) }
        append(": ")
    }
    appendLinked(body, color, openLinks, italic)
}

private fun AnnotatedString.Builder.appendLinked(
    body: String, color: Color, openLinks: Boolean, italic: Boolean,
) {
    // When links are off, nothing is scanned and the whole body goes out as one chunk.
    val links = if (openLinks) ChatLinks.find(body) else emptyList()
    if (links.isEmpty()) {
        if (italic) {
            withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(body) }
        } else {
            append(body)
        }
        return
    }
    // Plain chunks between links, each link pushed as a clickable URL span.
    var cursor = 0
    for (link in links) {
        // Links arrive in order and never overlap, so cursor <= link.start and this substring is
        // valid.
        appendChunk(body.substring(cursor, link.start), italic)
        pushLink(
            LinkAnnotation.Url(
                url = link.openUrl,
                styles = TextLinkStyles(
                    style = SpanStyle(
                        color = color,
                        textDecoration = TextDecoration.Underline,
                        fontStyle = if (italic) FontStyle.Italic else null,
                    ),
                ),
            ),
        )
        append(body.substring(link.start, link.end))
        // The pop must pair with pushLink, or every later chunk would join the clickable span.
        pop()
        cursor = link.end
    }
    appendChunk(body.substring(cursor), italic)
}

private fun AnnotatedString.Builder.appendChunk(chunk: String, italic: Boolean) {
    // Empty chunks are skipped so no empty italic spans are added, for example between adjacent
    // links.
    if (chunk.isEmpty()) return
    if (italic) {
        withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(chunk) }
    } else {
        append(chunk)
    }
}
