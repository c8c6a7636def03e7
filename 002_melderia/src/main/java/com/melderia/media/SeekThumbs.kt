package com.melderia.media

import java.net.URLEncoder

/**
 * Map a playhead position to its Trickplay tile, or null for an empty set.
 * `index = clamp(floor(ms / intervalMs), 0, count - 1)`. Indices past the last
 * frame clamp to the final frame.
 */
fun trickplayTile(set: TrickplaySet, seconds: Double): TrickplayTile? {
    // Each zero or negative field would divide by zero below or make coerceIn throw on an empty
    // range, so it yields null instead.
    if (set.intervalMs <= 0 || set.columns <= 0 || set.rows <= 0 || set.count <= 0) return null
    if (set.thumbWidth <= 0 || set.thumbHeight <= 0) return null
    // Negative times clamp to 0 first, so toInt truncation acts as floor: 25.5 s at a 10000 ms
    // interval gives tile 2.
    val index = ((seconds.coerceAtLeast(0.0) * 1000.0 / set.intervalMs).toInt())
        .coerceIn(0, set.count - 1)
    // Tiles run row-major across sheets: with 10×10 sheets, tile 123 is sheet 1, column 3, row 2.
    val perSheet = set.columns * set.rows
    val inSheet = index % perSheet
    return TrickplayTile(
        index / perSheet,
        (inSheet % set.columns) * set.thumbWidth,
        (inSheet / set.columns) * set.thumbHeight,
        set.thumbWidth,
        set.thumbHeight,
    )
}

/**
 * The ladder rung worth downloading: the smallest at least [wantedWidth] wide (so
 * the strip is sharp), falling back to the largest available.
 */
fun trickplayWidth(widths: Collection<Int>, wantedWidth: Int = 320): Int? {
    // Non-positive widths are dropped, and an empty result gives null. For {160, 320, 640},
    // wanting 480 picks 640, and wanting 1000 also falls back to 640.
    val sorted = widths.filter { it > 0 }.sorted()
    return sorted.firstOrNull { it >= wantedWidth } ?: sorted.lastOrNull()
}

/** `/Videos/{id}/Trickplay/{width}/{index}.jpg`. */
fun jellyfinSheetUrl(server: String, itemId: String, width: Int, sheet: Int, token: String): String {
    val base = server.trimEnd('/')
    // The token is form-encoded so reserved characters cannot break the query string.
    val key = URLEncoder.encode(token, "UTF-8")
    return "$base/Videos/$itemId/Trickplay/$width/$sheet.jpg?api_key=$key"
}

/**
 * The Plex part id from a media part's key (`/library/parts/12345/...`).
 */
fun plexPartId(partKey: String): String? =
    Regex("/library/parts/(\\d+)").find(partKey)?.groupValues?.get(1)

/**
 * `/library/parts/{partId}/indexes/{indexId}/{ms}` — one preview frame as an image.
 */
fun plexPreviewUrl(server: String, partId: String, indexId: String, token: String, seconds: Double): String {
    val base = server.trimEnd('/')
    // Whole milliseconds, never negative: 12.3456 s becomes 12345.
    val ms = (seconds.coerceAtLeast(0.0) * 1000.0).toLong()
    val key = URLEncoder.encode(token, "UTF-8")
    return "$base/library/parts/$partId/indexes/$indexId/$ms?X-Plex-Token=$key"
}

val SUBTITLE_EXTENSIONS = setOf("srt", "ass", "ssa", "vtt")

/**
 * Loose-sidecar matching: `Movie.srt`, `Movie.en.srt`, `Movie.forced.srt`.
 */
fun sidecarMatches(videoName: String, subtitleName: String): Boolean {
    // A name with no dot has an empty extension, so it never matches.
    val ext = subtitleName.substringAfterLast('.', "").lowercase()
    if (ext !in SUBTITLE_EXTENSIONS) return false
    val video = videoName.substringBeforeLast('.').lowercase()
    val sub = subtitleName.substringBeforeLast('.').lowercase()
    if (sub == video) return true
    // A tag counts only when a second dot exists. Otherwise stem equals sub and cannot equal the
    // video name.
    val rest = sub.substringAfterLast('.', "")
    val stem = sub.substringBeforeLast('.')
    // One short all-letter tag after the video name: `Movie.en.srt`, `Movie.forced.srt`.
    if (stem == video && rest.isNotEmpty() && rest.length <= 8 && rest.all { it.isLetter() }) return true
    return false
}

/**
 * The tag a sidecar name carries before its extension, when it is a short
 * all-letter one — `Movie.en.srt` → `en`, `Movie.srt` → null.
 */
fun sidecarLanguage(fileName: String): String? {
    val stem = fileName.substringBeforeLast('.')
    val rest = stem.substringAfterLast('.', "")
    val base = stem.substringBeforeLast('.')
    // If there is no second dot, base equals stem, so `Movie.srt` carries no tag.
    if (base == stem || rest.isEmpty() || rest.length > 8 || !rest.all { it.isLetter() }) return null
    return rest
}

/** Text-based subtitle codecs. */
private val TEXT_SUBTITLE_CODECS = setOf("srt", "ass", "ssa", "vtt", "subrip", "webvtt")

/**
 * A null codec is never in the set, so it counts as non-text.
 */
fun isTextSubtitleCodec(codec: String?): Boolean =
    codec?.lowercase() in TEXT_SUBTITLE_CODECS

/**
 * The sidecar to fetch: the first one whose language matches any of the
 * comma-separated [languages] (exactly or as a prefix), else the first one.
 * Null only when [subs] is empty.
 */
fun preferredSidecar(subs: List<ExternalSubtitle>, languages: String): ExternalSubtitle? {
    if (subs.isEmpty()) return null
    // With no usable preferences nothing matches, and the first sidecar wins. A prefix test lets
    // "en" match "eng".
    val prefs = languages.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
    return subs.firstOrNull { sub ->
        sub.language?.lowercase()?.let { lang -> prefs.any { pref -> lang == pref || lang.startsWith(pref) } } == true
    } ?: subs.first()
}

/**
 * The subtitle files among [names] that go with the video [videoName]: its sidecars, and a VobSub
 * `.idx` of the same name (its `.sub` is paired by the caller).
 */
fun subtitleSiblings(videoName: String, names: List<String>): List<String> = names.filter {
    sidecarMatches(videoName, it) ||
        (it.endsWith(".idx", ignoreCase = true) && it.dropLast(4).equals(videoName.substringBeforeLast('.'), ignoreCase = true))
}
