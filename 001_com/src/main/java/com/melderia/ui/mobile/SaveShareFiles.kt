/*
 * Passes the share-files flag to the container's settings store; it must be called from a
 * coroutine.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal suspend fun saveShareFiles(c: AppContainer, enabled: Boolean) {
    c.settingsStore.saveShareFiles(enabled)
}
