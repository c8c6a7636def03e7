/*
 * Stores or clears the saved OpenSubtitles account in preferences.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melderia.media.subtitles.OpenSubtitlesAccount

internal fun MutablePreferences.writeOpenSubtitlesAccount(account: OpenSubtitlesAccount?) {
    // A null account removes the key rather than writing an encoded null.
    if (account == null) {
        this.remove(SettingsStore.Keys.openSubtitlesAccount)
    } else {
        // A non-null account is stored as JSON text through the shared SettingsStore encoder.
        this[SettingsStore.Keys.openSubtitlesAccount] =
            SettingsStore.json.encodeToString(OpenSubtitlesAccount.serializer(), account)
    }
}
