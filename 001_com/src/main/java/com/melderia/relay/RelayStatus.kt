package com.melderia.relay

data class RelayStatus(
    val fileName: String,
    val seeders: List<String>,
    val downloading: Boolean,
    val haveBytes: Long,
    val size: Long,
    val bytesPerSecond: Double?,
    val etaSeconds: Double?,
    val waitingToPlay: Boolean,
    val complete: Boolean,
    val error: String?,
    val saving: Boolean = false,
    val growing: Boolean = false,
    val live: Boolean = false,
) {
    /**
     * A size of zero or less gives 0, and the clamp keeps the result in 0..1, so 50 of 200 bytes
     * gives 0.25.
     */
    val fraction: Float
        get() = if (size <= 0) 0f else (haveBytes.toDouble() / size.toDouble()).toFloat().coerceIn(0f, 1f)

    /**
     * The relay hint to show: none once the relay is complete, Downloading
     * while it downloads and the file isn't loaded yet, otherwise Streaming.
     */
    fun playbackHint(fileLoaded: Boolean): RelayHint = when {
        complete -> RelayHint.None
        downloading && !fileLoaded -> RelayHint.Downloading
        else -> RelayHint.Streaming
    }

    /**
     * Whether the streaming info line shows: only for the Streaming hint, and
     * only while the controls are visible or the file isn't loaded yet.
     */
    fun streamingLineVisible(controlsVisible: Boolean, fileLoaded: Boolean): Boolean =
        playbackHint(fileLoaded) == RelayHint.Streaming && (controlsVisible || !fileLoaded)

    /** One-line summary of the relay state. */
    val text: String
        get() {
            // This is null when there are no seeders, so each label drops its "via" part.
            val via = seeders.takeIf { it.isNotEmpty() }?.let { "via " + it.joinToString(", ") }
            // Order matters here: complete outranks live, live outranks growing, and growing outranks downloading.
            return when {
                complete -> if (via != null) "Relayed $via" else "Relayed"
                live -> "Live"
                growing -> if (via != null) "Streaming $via as it is written" else "Streaming as it is written"
                downloading -> {
                    // Size is floored at 1 so a zero size can't divide by zero, and integer
                    // division truncates, so 999 of 1000 bytes shows 99%.
                    val pct = haveBytes * 100 / size.coerceAtLeast(1)
                    buildString {
                        append(if (via != null) "Downloading $via" else "Downloading")
                        append(" · $pct%")
                        etaSeconds?.let { append(" · ${RelayPolicy.formatEta(it)} left") }
                    }
                }
                else -> if (via != null) "Streaming $via" else "Streaming"
            }
        }
}
