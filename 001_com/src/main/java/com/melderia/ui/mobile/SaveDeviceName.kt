/*
 * Passes a device name as given to the container's settings store, suspending until the store
 * returns.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

private suspend fun saveDeviceName(container: AppContainer, name: String) {
    container.settingsStore.saveDeviceName(name)
}
