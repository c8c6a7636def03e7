/*
 * Adapts seekToChatTimestamp to an (Int) -> Unit function by binding the container, so callers
 * pass only the seconds.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.ui.chat.seekToChatTimestamp

internal class SeekToChatTimestamp(private val container: AppContainer) : (Int) -> Unit {
    override fun invoke(seconds: Int) = seekToChatTimestamp(container, seconds)
}
