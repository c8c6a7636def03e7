/*
 * An available release: its page, download URL and optional setup URL, each download with an
 * optional SHA-256 digest.
 */
package com.melderia.update

data class Update(
    val version: String,
    val pageUrl: String,
    val downloadUrl: String,
    val sha256: String?,
    val setupUrl: String? = null,
    val setupSha256: String? = null,
)
