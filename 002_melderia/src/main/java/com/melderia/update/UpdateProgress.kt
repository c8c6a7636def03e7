package com.melderia.update

import okhttp3.Request

/**
 * Request for an update download with `Accept-Encoding: identity`, so the body
 * arrives as raw bytes and its length matches what progress is measured against.
 */
internal fun updateDownloadRequest(url: String): Request =
    Request.Builder()
        .url(url)
        .header("Accept-Encoding", "identity")
        .build()

/**
 * Report download progress without claiming precision the server did not give.
 * An unknown total switches progress to indeterminate instead of keeping the
 * previous percentage, and the percentage is capped at 0..100. Returns the new
 * [lastPercent] so the caller can thread it.
 */
internal fun reportByteProgress(done: Long, total: Long, lastPercent: Int, progress: (Float?) -> Unit): Int {
    if (total <= 0) {
        // Null is sent only when leaving a nonzero percentage. Returning 0 keeps later
        // unknown-total calls quiet.
        if (lastPercent != 0) progress(null)
        return 0
    }
    // The product is computed as a Long before dividing: 512 of 2048 bytes gives 25.
    val pct = (done * 100 / total).toInt().coerceIn(0, 100)
    if (pct != lastPercent) progress(pct / 100f)
    return pct
}
