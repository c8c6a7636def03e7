/*
 * Builds HLS media playlists in which every segment is a byte range of one media URI, taken from a
 * GrowingSnapshot of indexed segments. The top-level render rebuilds the whole text on each call.
 * Renderer keeps the segment lines it has already emitted, appends only new ones, and returns its
 * cached body when nothing changed. Both emit the same header: an EVENT playlist at media sequence
 * 0, with ENDLIST added only once the snapshot is final.
 */
package com.melderia.relay

import java.util.Locale
import kotlin.math.ceil

/** Renders a growing byte-range HLS media playlist from an index snapshot. */
object GrowingPlaylist {

    fun render(snapshot: GrowingSnapshot, mediaUri: String) = buildString {
        val segmentLengths = snapshot.segments
        // The target duration is the longest segment rounded up, and at least 1; with no segments
        // it is 1. For example, durations 4.2 and 6.01 give 7.
        val target = ceil(segmentLengths.maxOfOrNull { it.duration } ?: 1.0).toLong().coerceAtLeast(1)
        appendLine("#EXTM3U")
        appendLine("#EXT-X-VERSION:4")
        appendLine("#EXT-X-TARGETDURATION:$target")
        appendLine("#EXT-X-PLAYLIST-TYPE:EVENT")
        appendLine("#EXT-X-START:TIME-OFFSET=0")
        appendLine("#EXT-X-MEDIA-SEQUENCE:0")
        for (segment in segmentLengths) {
            // Locale.ROOT keeps the decimal separator a period whatever the device locale, so 6.0
            // is written as "6.000".
            appendLine("#EXTINF:${"%.3f".format(Locale.ROOT, segment.duration)},")
            appendLine("#EXT-X-BYTERANGE:${segment.length}@${segment.offset}")
            appendLine(mediaUri)
        }
        if (snapshot.final) appendLine("#EXT-X-ENDLIST")
    }

    class Renderer {
        private var mediaUri: String? = null
        private val lines = StringBuilder()
        private var count = 0
        private var first: MediaSegment? = null
        private var last: MediaSegment? = null
        private var maxDuration = 0.0
        private var rendered: String? = null
        private var renderedFinal = false

        /**
         * Every field below is read and mutated inside render, so calls are serialized on the
         * instance.
         */
        @Synchronized
        fun render(snapshot: GrowingSnapshot, mediaUri: String): String {
            val segments = snapshot.segments
            // The cached lines are dropped when the URI changes, the list shrinks, or the
            // previously first or last segment differs. Otherwise the list is treated as the
            // earlier segments with new ones appended at the end.
            if (mediaUri != this.mediaUri ||
                segments.size < count ||
                count > 0 && (segments[0] != first || segments[count - 1] != last)
            ) reset(mediaUri)
            // If the segment count and the final flag both match the last call, the previous
            // string is returned unchanged.
            rendered?.let { body ->
                if (segments.size == count && renderedFinal == snapshot.final) return body
            }
            for (index in count until segments.size) {
                val segment = segments[index]
                // After a reset the maximum restarts from the first segment, so no stale value
                // carries over.
                maxDuration = if (index == 0) segment.duration else maxOf(maxDuration, segment.duration)
                appendSegment(lines, segment, mediaUri)
            }
            count = segments.size
            first = segments.firstOrNull()
            last = segments.lastOrNull()
            // A longest segment of 5.5 seconds gives a target of 6.
            val target = ceil(if (count == 0) 1.0 else maxDuration).toLong().coerceAtLeast(1)
            val body = buildString(lines.length + 160) {
                appendHeader(this, target)
                append(lines)
                if (snapshot.final) append("#EXT-X-ENDLIST\n")
            }
            rendered = body
            renderedFinal = snapshot.final
            return body
        }

        private fun reset(mediaUri: String) {
            this.mediaUri = mediaUri
            lines.setLength(0)
            count = 0
            first = null
            last = null
            maxDuration = 0.0
            rendered = null
        }
    }

    private fun appendHeader(out: StringBuilder, target: Long) {
        out.append("#EXTM3U\n")
            .append("#EXT-X-VERSION:4\n")
            .append("#EXT-X-TARGETDURATION:").append(target).append('\n')
            .append("#EXT-X-PLAYLIST-TYPE:EVENT\n")
            .append("#EXT-X-START:TIME-OFFSET=0\n")
            .append("#EXT-X-MEDIA-SEQUENCE:0\n")
    }

    private fun appendSegment(out: StringBuilder, segment: MediaSegment, mediaUri: String) {
        out.append("#EXTINF:").append("%.3f".format(Locale.ROOT, segment.duration)).append(",\n")
            .append("#EXT-X-BYTERANGE:").append(segment.length).append('@').append(segment.offset).append('\n')
            .append(mediaUri).append('\n')
    }

    /** File extension for a media content type, `ts` for any type not listed. */
    fun extension(contentType: String) =
        when (contentType.substringBefore(';').trim().lowercase(Locale.ROOT)) {
            "video/mp4", "audio/mp4" -> "mp4"
            "video/webm", "audio/webm" -> "webm"
            "video/x-matroska" -> "mkv"
            "audio/aac" -> "aac"
            "audio/mpeg" -> "mp3"
            else -> "ts"
        }
}
