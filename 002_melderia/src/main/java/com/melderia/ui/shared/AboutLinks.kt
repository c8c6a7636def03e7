package com.melderia.ui.shared

/**
 * Root of the site, used by the website entry; shortUrl turns it into "tv.example/", keeping the
 * trailing slash.
 */
internal const val SITE_URL = "https://tv.example/"

/** The step-by-step manual. */
internal const val MANUAL_URL = "https://tv.example/manual/"

/** Full patch-notes history. */
internal const val CHANGELOG_URL = "https://tv.example/changelog/"

/**
 * Target of the "Report a problem" entry.
 */
internal const val ISSUES_URL = "https://github.com/example-dev/ExampleTV/issues"

/** The companion server, a separate project. */
internal const val SERVER_PROJECT_URL = "https://github.com/example-dev/ExampleServerTV#readme"

/**
 * Every tag here is distinct, so an entry can be picked out by its tag.
 */
internal val aboutLinks = listOf(
    AboutLink("User manual", "How everything works, step by step", MANUAL_URL, "about_manual"),
    AboutLink("All patch notes", "What changed in every version", CHANGELOG_URL, "about_changelog"),
    AboutLink("Website and downloads", "tv.example: every device's download", SITE_URL, "about_site"),
    AboutLink("Privacy policy", "The app collects no data", "https://tv.example/privacy/", "about_privacy"),
    AboutLink(
        "Community rules",
        "What's not allowed in rooms, and how to block names or hide chat",
        "https://tv.example/terms/",
        "about_rules",
    ),
    AboutLink("Source code", "ExampleTV on GitHub", "https://github.com/example-dev/ExampleTV", "about_source"),
    AboutLink("Report a problem", "Open an issue on GitHub", ISSUES_URL, "about_issues"),
    AboutLink(
        "ExampleServerTV",
        "The Syncplay server with managed rooms, file sharing and shared media servers",
        SERVER_PROJECT_URL,
        "about_server",
    ),
)

/** The URL without its scheme, a leading "www." or a "#" fragment. */
internal fun shortUrl(url: String): String =
    url.removePrefix("https://").removePrefix("http://").removePrefix("www.").substringBefore('#')
