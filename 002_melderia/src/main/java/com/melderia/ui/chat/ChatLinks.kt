package com.melderia.ui.chat

/**
 * Finds web links in chat text so they can be opened on tap. Pure (no Android deps).
 *
 * Deliberately strict: only these link pillars are eligible.
 *  1. A full `http://` / `https://` URL.
 *  2. A `www…` web address (you don't have to type the `https://`).
 *
 * Anything else embedded in a message — handles/usernames (`@alice`), bare domains
 * without `https://` (`example.com/page`, `203.0.113.4/path`), FQDNs (`sub.example.com`),
 * scheme-less TLDs, or raw IPs — is intentionally NOT matched; it stays plain text.
 *
 * Note: a bare `www.yoursite.com` DOES open (it becomes `https://www.…`).
 */
internal object ChatLinks {

    private val finder =
        Regex("""(?i)(?<![A-Za-z0-9@/])(?:https?://|www\.)\S+""")

    /** Trailing characters people glue onto a URL that are not part of it. */
    private val trailing = charArrayOf('.', ',', ';', ':', '!', '?', ')', ']', '}', '\'', '"', '*')

    /** All link spans in [text], in order, non-overlapping. */
    fun find(text: String): List<ChatLink> {
        if (text.isEmpty()) return emptyList()
        val out = ArrayList<ChatLink>()
        for (m in finder.findAll(text)) {
            val trimmed = trimTrailing(m.value)
            val open = openUrl(trimmed) ?: continue
            // Trimming only shortens the end, so the match start is still valid and the end is
            // start plus the trimmed length.
            val start = m.range.first
            out.add(ChatLink(start, start + trimmed.length, open))
        }
        return out
    }

    /** Drop trailing punctuation glued onto a URL — but keep a `)` that balances a `(`. */
    private fun trimTrailing(raw: String): String {
        var end = raw.length
        while (end > 0 && raw[end - 1] in trailing) {
            val c = raw[end - 1]
            if (c == ')') {
                val s = raw.substring(0, end)
                if (s.count { it == '(' } >= s.count { it == ')' }) break
            }
            end--
        }
        return raw.substring(0, end)
    }

    /** Map a candidate to a URL to open, or null if it isn't one of the two eligible forms. */
    private fun openUrl(trimmed: String): String? {
        val lower = trimmed.lowercase()
        // Accept only the two link pillars: a full http(s) URL, or a www. address.
        val schemeLen = when {
            lower.startsWith("https://") -> 8
            lower.startsWith("http://") -> 7
            lower.startsWith("www.") -> 4
            else -> return null             // bare domain / handle / IP — not a link
        }
        val rest = trimmed.substring(schemeLen)
        if (rest.isEmpty()) return null           // nothing after the scheme
        if (rest.all { it == '.' || it == '/' }) return null   // e.g. "www." alone
        // Only the www form gets a scheme added. The typed casing is kept in the URL.
        return if (lower.startsWith("www.")) "https://$trimmed" else trimmed
    }
}
