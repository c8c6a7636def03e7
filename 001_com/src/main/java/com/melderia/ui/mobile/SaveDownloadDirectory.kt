/*
 * Passes the download directory string to the container's settings store without checking it
 * first.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal suspend fun saveDownloadDirectory(c: AppContainer, v: String) {
    c.settingsStore.saveDownloadDirectory(v)
}
