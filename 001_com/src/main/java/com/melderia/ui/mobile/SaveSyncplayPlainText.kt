/*
 * Forwards the plain-text flag as given to the settings store; exceptions are not caught.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal suspend fun saveSyncplayPlainText(container: AppContainer, enabled: Boolean) {
    container.settingsStore.saveSyncplayPlainText(enabled)
}
