package com.melderia.ui.chat

/** Render a playback offset (whole seconds) as `m:ss`, or `h:mm:ss` past the hour. */
fun formatChatTimestamp(seconds: Double): String {
    // toLong truncates fractions and negatives clamp to zero; e.g. 3725.9 gives "1:02:05".
    val total = seconds.toLong().coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
