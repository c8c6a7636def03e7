/*
 * Groups a link's display title, subtitle, target URL and identifying tag.
 */
package com.melderia.ui.shared

data class AboutLink(
    val title: String,
    val subtitle: String,
    val url: String,
    val tag: String,
)
