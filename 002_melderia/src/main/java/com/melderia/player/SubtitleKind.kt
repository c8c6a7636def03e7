package com.melderia.player

/** How a subtitle track is drawn: plain text, styled ASS/SSA, or pictures. */
enum class SubtitleKind { TEXT, ASS, BITMAP }

/** The kind for a track's mpv codec name; an unknown or missing codec counts as text. */
fun subtitleKind(codec: String?): SubtitleKind = when (codec?.lowercase()) {
    "ass", "ssa" -> SubtitleKind.ASS
    "hdmv_pgs_subtitle", "dvd_subtitle", "dvb_subtitle", "xsub", "pgs", "vobsub" -> SubtitleKind.BITMAP
    else -> SubtitleKind.TEXT
}

/**
 * Whether `sub-pos` moves this subtitle: plain text always; ASS only while an ASS override is on
 * (otherwise it keeps its own placement); pictures never.
 */
fun subtitlePositionApplies(kind: SubtitleKind, override: SubtitleStyleOverride): Boolean = when (kind) {
    SubtitleKind.TEXT -> true
    SubtitleKind.ASS -> override != SubtitleStyleOverride.OFF
    SubtitleKind.BITMAP -> false
}

/**
 * mpv's `sub-ass-override` value. With the override off, ASS keeps its own styling and
 * placement ("no"); text subtitles keep mpv's default ("scale") so the subtitle scale applies.
 */
fun subtitleAssOverride(kind: SubtitleKind, override: SubtitleStyleOverride): String = when (override) {
    SubtitleStyleOverride.OFF -> if (kind == SubtitleKind.ASS) "no" else "scale"
    SubtitleStyleOverride.SCALE -> "scale"
    SubtitleStyleOverride.FORCE -> "force"
    SubtitleStyleOverride.STRIP -> "strip"
}
