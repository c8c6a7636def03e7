/*
 * Suspends while the settings store saves the show-room-chat flag unchanged.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal suspend fun syncingSettingsSaveShowRoomChat(container: AppContainer, enabled: Boolean) = container.settingsStore.saveShowRoomChat(enabled)
