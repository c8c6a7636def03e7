/*
 * Stores the queue as JSON; an empty queue removes the key instead of writing an empty list.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

import com.melderia.media.mal.MalQueued

internal suspend fun MutablePreferences.saveMalQueue(queue: List<MalQueued>) {
    if (queue.isEmpty()) remove(SettingsStore.Keys.malQueue)
    else this[SettingsStore.Keys.malQueue] = SettingsStore.json.encodeToString(malQueueSerializer, queue)
}
