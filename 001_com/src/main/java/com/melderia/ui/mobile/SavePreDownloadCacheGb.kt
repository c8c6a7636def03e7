/*
 * Passes the pre-download cache size, an Int in whole GB, to the settings store unchanged.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal suspend fun savePreDownloadCacheGb(c: AppContainer, v: Int) {
    c.settingsStore.savePreDownloadCacheGb(v)
}
