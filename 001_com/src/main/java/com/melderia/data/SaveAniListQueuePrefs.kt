/*
 * Saves the queue as JSON under anilistQueue; an empty queue removes the key rather than storing
 * an empty list.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

import com.melderia.media.anilist.AniListQueued

suspend fun saveAniListQueuePrefs(prefs: MutablePreferences, queue: List<AniListQueued>) {
    if (queue.isEmpty()) prefs.remove(SettingsStore.Keys.anilistQueue)
    else prefs[SettingsStore.Keys.anilistQueue] = SettingsStore.json.encodeToString(anilistQueueSerializer, queue)
}
