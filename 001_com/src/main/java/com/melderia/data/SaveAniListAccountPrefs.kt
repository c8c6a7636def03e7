/*
 * Stores the account as JSON under anilistAccount, or removes that key entirely when the account
 * is null.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

import com.melderia.media.anilist.AniListAccount

suspend fun saveAniListAccountPrefs(prefs: MutablePreferences, account: AniListAccount?) {
    if (account == null) prefs.remove(SettingsStore.Keys.anilistAccount)
    else prefs[SettingsStore.Keys.anilistAccount] = SettingsStore.json.encodeToString(AniListAccount.serializer(), account)
}
