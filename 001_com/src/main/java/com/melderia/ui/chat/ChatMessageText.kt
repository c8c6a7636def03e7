package com.melderia.ui.chat

import androidx.compose.runtime.Composable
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
import com.melderia.AppContainer
import com.melderia.syncplay.ConnectionStatus
import com.melderia.ui.theme.AppColors

/**
 * Seek the local player to a tapped chat timestamp. The seek is refused with a
 * local notice when no file is loaded, when the room is managed and only
 * operators may seek, or when the timestamp lies past the end of the video.
 */
fun seekToChatTimestamp(
    container: AppContainer,
    seconds: Int,
) {
    val label = formatChatTimestamp(seconds.toDouble())
    if (!container.player.isFileLoaded) {
        container.sync.postLocal("Load a video to jump to $label")
        return
    }
    val room = container.sync.room.value
    // Only blocks while connected; a disconnected room that follows operators still allows local
    // seeks.
    if (room.status == ConnectionStatus.CONNECTED && room.followsOperators) {
        container.sync.postLocal("Only operators can seek in this managed room")
        return
    }
    val dur = container.player.duration
    // A duration of zero or less is treated as unknown, so the seek proceeds without a range
    // check.
    if (dur > 0 && seconds > dur) {
        container.sync.postLocal("Timestamp $label is past the end of this video")
        return
    }
    container.player.seek(seconds.toDouble())
}

/**
 * Build one chat line as an [AnnotatedString]:
 *
 *   <bold colored sender>: <text>
 *
 * The sender prefix is omitted when [sender] is null. The body is split by
 * [ChatSpans]: URL spans become [LinkAnnotation.Url] links, and timestamp spans
 * become [LinkAnnotation.Clickable] links only when [onTimestampClick] is set;
 * otherwise they stay plain text.
 */
fun chatLineAnnotated(
    sender: String?,
    body: String,
    color: Color,
    openLinks: Boolean,
    italic: Boolean = false,
    onTimestampClick: ((Int) -> Unit)? = null,
    timestampColor: Color = color,
): AnnotatedString =
    buildAnnotatedString {
        if (sender != null) {
            withStyle(SpanStyle(color = color, fontWeight = FontWeight.Bold)) { append(sender) }
            append(": ")
        }
        appendLinked(body, color, openLinks, italic, onTimestampClick, timestampColor)
    }

/**
 * Append [body] to this builder, turning URL and timestamp spans into links;
 * plain text keeps the italic style when [italic] is set. Timestamp spans only
 * become clickable links when [onTimestampClick] is set; otherwise they're plain
 * text matching the rest of the body.
 */
private fun AnnotatedString.Builder.appendLinked(
    body: String,
    color: Color,
    openLinks: Boolean,
    italic: Boolean,
    onTimestampClick: ((Int) -> Unit)?,
    timestampColor: Color,
) {
    val spans = ChatSpans.find(body, openLinks, onTimestampClick != null)
    if (spans.isEmpty()) {
        if (italic) withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(body) } else append(body)
        return
    }
    // Spans must be sorted by start and must not overlap; a span starting before cursor makes
    // substring throw.
    var cursor = 0
    for (span in spans) {
        appendChunk(body.substring(cursor, span.start), italic)
        when (span) {
            is ChatSpan.Url -> {
                // The link opens openUrl, while the visible text below stays the original
                // substring, so the two may differ.
                val url = span.openUrl
                pushLink(
                    LinkAnnotation.Url(
                        url,
                        TextLinkStyles(
                            SpanStyle(
                                color = color,
                                fontStyle = if (italic) FontStyle.Italic else null,
                                textDecoration = TextDecoration.Underline,
                            ),
                        ),
                    ),
                )
                append(body.substring(span.start, span.end))
                pop()
            }
            is ChatSpan.Timestamp -> {
                // Copied to a local so the null check smart-casts and the listener captures a
                // non-null value.
                val onClick = onTimestampClick
                if (onClick != null) {
                    pushLink(
                        LinkAnnotation.Clickable(
                            tag = "ts:${span.seconds}",
                            styles =
                                TextLinkStyles(
                                    SpanStyle(
                                        color = timestampColor,
                                        fontWeight = FontWeight.Medium,
                                        fontStyle = if (italic) FontStyle.Italic else null,
                                        textDecoration = TextDecoration.Underline,
                                    ),
                                ),
                            linkInteractionListener = { onClick(span.seconds) },
                        ),
                    )
                    append(body.substring(span.start, span.end))
                    pop()
                } else {
                    appendChunk(body.substring(span.start, span.end), italic)
                }
            }
        }
        // Text between spans is appended as plain chunks, so the final body matches the input
        // exactly.
        cursor = span.end
    }
    appendChunk(body.substring(cursor), italic)
}

private fun AnnotatedString.Builder.appendChunk(
    chunk: String,
    italic: Boolean,
) {
    // Skips empty gaps between adjacent spans so no empty styled runs are added.
    if (chunk.isEmpty()) return
    if (italic) withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(chunk) } else append(chunk)
}

/** Stable per-name accent colour (same sender ⇒ same colour across the session). */
@Composable
fun chatNameColor(name: String): Color {
    // Colour choice depends on this order; reordering or resizing the palette changes every
    // sender's colour.
    val palette = listOf(AppColors.accent, AppColors.ready, AppColors.notReady)
    // floorMod keeps the index non-negative when hashCode is negative; e.g. a hash of -4 with 3
    // colours gives 2, where % would give -1.
    return palette[Math.floorMod(name.hashCode(), palette.size)]
}
