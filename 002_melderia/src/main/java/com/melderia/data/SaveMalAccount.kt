/*
 * Stores the account as JSON via SettingsStore.json, or removes the key entirely when given null.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

import com.melderia.media.mal.MalAccount

internal suspend fun MutablePreferences.saveMalAccount(account: MalAccount?) {
    if (account == null) remove(SettingsStore.Keys.malAccount)
    else this[SettingsStore.Keys.malAccount] = SettingsStore.json.encodeToString(MalAccount.serializer(), account)
}
