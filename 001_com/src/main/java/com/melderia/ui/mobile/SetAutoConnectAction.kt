/*
 * Suspending action that writes the captured auto-connect flag to the settings store on run.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal class SetAutoConnectAction(
    private val container: AppContainer,
    private val on: Boolean,
) { suspend fun run() = container.settingsStore.setAutoConnect(on) }
