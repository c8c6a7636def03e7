package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the trusted-domains list and the "only switch to trusted" flag. */
internal fun MutablePreferences.saveTrustedDomains(domains: List<String>, onlySwitchToTrusted: Boolean) {
    // Stored as one newline-separated string of trimmed, non-empty, unique entries.
    val joined = domains.map { it.trim() }.filter { it.isNotEmpty() }.distinct().joinToString("\n")
    // Duplicates are dropped after trimming, keeping first order; empty input stores an empty
    // string.
    this[SettingsStore.Keys.trustedDomains] = joined
    this[SettingsStore.Keys.onlyTrusted] = onlySwitchToTrusted
}
