/*
 * Removes a share from the container's shares by its id, called from a coroutine.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.network.NetworkLocation

internal suspend fun removeShare(container: AppContainer, share: NetworkLocation) {
    container.shares.remove(share.id)
}
