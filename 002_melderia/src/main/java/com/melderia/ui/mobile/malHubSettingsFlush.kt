/*
 * Delegates to the container's MAL service flushQueue, suspending until that call returns.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal suspend fun malHubSettingsFlush(container: AppContainer) = container.mal.flushQueue()
