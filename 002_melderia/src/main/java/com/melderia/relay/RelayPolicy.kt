package com.melderia.relay

/**
 * Pure switching decisions: every function takes explicit measured inputs and
 * returns one testable answer.
 */
object RelayPolicy {

    /** Download only when the link is below this multiple of the media's bitrate. */
    const val DOWNLOAD_BELOW = 1.3
    /** Stream when the link is above this multiple of the media's bitrate. */
    const val STREAM_ABOVE = 2.0
    /** Can-play-through margin applied to the remaining playback time. */
    const val MARGIN = 0.8
    /** Prefetch sizing: hold this many seconds of media ahead of the playhead. */
    const val PREFETCH_SECONDS = 60
    const val PREFETCH_MIN: Long = 16L * 1_048_576L   // 16 MB floor
    const val PREFETCH_MAX: Long = 96L * 1_048_576L   // 96 MB ceiling
    private const val PREFETCH_DEFAULT: Long = 32L * 1_048_576L
    const val PREFETCH_TAIL: Long = 4L * 1_048_576L

    /** Media bitrate in bytes/sec, or null when there isn't enough info. */
    fun bitrate(contentLength: Long, durationSecs: Double): Double? {
        if (contentLength <= 0 || durationSecs <= 0.0) return null
        return contentLength / durationSecs
    }

    /** True when the measured link speed is below DOWNLOAD_BELOW times the bitrate. */
    fun shouldDownload(linkSpeed: Double?, contentLength: Long, durationSecs: Double): Boolean {
        val bytesPerSecond = bitrate(contentLength, durationSecs) ?: return false
        return linkSpeed != null && linkSpeed < bytesPerSecond * DOWNLOAD_BELOW
    }

    /** True when the link speed exceeds STREAM_ABOVE times the bitrate, or the bitrate is unknown. */
    fun shouldStream(linkSpeed: Double?, contentLength: Long, durationSecs: Double): Boolean {
        // Unknown bitrate defaults to streaming, while shouldDownload declines in the same case.
        val bytesPerSecond = bitrate(contentLength, durationSecs) ?: return true
        return linkSpeed != null && linkSpeed > bytesPerSecond * STREAM_ABOVE
    }

    /** Whether the remaining bytes arrive before playback reaches them,
     *  judged against the remaining playback time scaled by MARGIN. */
    fun canPlayThrough(
        contentLength: Long, receivedBytes: Long, linkSpeed: Double?,
        durationSecs: Double, currentTime: Double,
    ): Boolean {
        val remainingBytes = contentLength - receivedBytes
        // Fully received content plays through even without a speed measurement.
        if (remainingBytes <= 0) return true
        val speed = linkSpeed ?: return false
        if (speed <= 0.0 || durationSecs <= 0.0) return false
        val remaining = durationSecs - currentTime
        // Example: 50 MB left at 1 MB/s takes 50 s, and 100 s remaining times 0.8 is 80 s, so this
        // returns true.
        return remainingBytes / speed <= remaining * MARGIN
    }

    /** Time to completion, or null without a positive measurement. */
    fun eta(contentLength: Long, receivedBytes: Long, linkSpeed: Double?): Double? {
        val speed = linkSpeed?.takeIf { it > 0.0 } ?: return null
        // More bytes received than contentLength gives a zero ETA, never a negative one.
        return (contentLength - receivedBytes).coerceAtLeast(0) / speed
    }

    /** Bytes worth holding ahead of the playhead: ~60 seconds of media. */
    fun prefetchBytes(contentLength: Long, durationSecs: Double): Long {
        val bytesPerSecond = bitrate(contentLength, durationSecs)
        val wanted = if (bytesPerSecond != null) (bytesPerSecond * PREFETCH_SECONDS).toLong() else PREFETCH_DEFAULT
        // The final cap can drop the result below PREFETCH_MIN, so a 10 MB file prefetches 10 MB.
        // Example: 2 GiB over 3600 s is about 596,523 B/s, and 60 s of that is about 35.8 million
        // bytes, inside the range.
        val bounded = wanted.coerceIn(PREFETCH_MIN, PREFETCH_MAX)
        return if (contentLength > 0) bounded.coerceAtMost(contentLength) else bounded
    }

    /** User-facing duration phrasing for the ETA labels. */
    fun formatEta(seconds: Double): String {
        if (seconds < 60) return "less than a minute"
        // Minutes are truncated and then one is added, so 90 s reads "about 2 min".
        if (seconds < 3600) return "about ${(seconds / 60).toInt() + 1} min"
        // Both parts truncate, so 3725 s reads "about 1 h 2 min".
        return "about ${(seconds / 3600).toInt()} h ${(seconds % 3600).toInt() / 60} min"
    }
}
