package com.melderia.update

import com.melderia.data.SettingsStore

/**
 * Decides whether to show the "What's new" card and keeps the seen-version marker.
 *
 *  - Shows only when the running version is newer than last-seen and there are notes for the
 *    current version.
 *  - First ever launch has no last-seen version → no card, just record the current version.
 */
object WhatsNew {
    fun cardVersion(lastSeen: String, current: String, notes: (String) -> ReleaseNote? = ReleaseNotes::of): String? =
        current.takeIf {
            // Empty lastSeen means first launch: returns null even when notes for current exist.
            lastSeen.isNotEmpty() && AppVersions.isNewer(current, lastSeen) && notes(current) != null
        }

    /** Record the running version on first launch so the next bump can be detected against it. */
    suspend fun onLaunch(store: SettingsStore, current: String) {
        // Writes only when no marker exists; an existing one is never overwritten here.
        if (store.current().lastSeenVersion.isEmpty()) store.saveLastSeenVersion(current)
    }
}
