/*
 * Passes the classic close-together flag to the container's settings store; it must be called from
 * a coroutine.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal suspend fun saveClassicCloseTogether(c: AppContainer, v: Boolean) {
    c.settingsStore.saveClassicCloseTogether(v)
}
