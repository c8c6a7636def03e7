/*
 * Stores the location in the shares, then passes it to onSaved, which is skipped if storing
 * throws.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.network.NetworkLocation

internal suspend fun saveShare(
    container: AppContainer,
    location: NetworkLocation,
    onSaved: (NetworkLocation) -> Unit,
) {
    container.shares.add(location)
    onSaved(location)
}
