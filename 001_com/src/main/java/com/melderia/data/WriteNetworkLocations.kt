/*
 * Serializes the network location list to JSON and stores it as one string under a single
 * preferences key.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melderia.network.NetworkLocation

internal fun MutablePreferences.writeNetworkLocations(locations: List<NetworkLocation>) {
    this[SettingsStore.Keys.networkLocations] =
        SettingsStore.json.encodeToString(SettingsStore.networkLocationList, locations)
}
