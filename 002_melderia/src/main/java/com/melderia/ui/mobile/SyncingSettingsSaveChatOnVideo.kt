/*
 * Suspends while the settings store saves the chat-on-video flag unchanged.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

internal suspend fun syncingSettingsSaveChatOnVideo(container: AppContainer, enabled: Boolean) = container.settingsStore.saveChatOnVideo(enabled)
