package com.melderia.desktop

/** Where this build looks for its updates. */
sealed interface UpdateSource {
    /** The download page's version.json, read for [platform]'s entry. */
    data class DownloadPage(val platform: String) : UpdateSource
}

/** The download page's entry for this system: "windows", "macos" or "linux". */
internal fun downloadPageSource(os: String = System.getProperty("os.name").orEmpty().lowercase()): UpdateSource.DownloadPage =
    UpdateSource.DownloadPage(
        when {
            os.startsWith("windows") -> "windows"
            os.startsWith("mac") -> "macos"
            else -> "linux"
        },
    )
