/*
 * Calls the service's sign-out without catching anything, so failures reach the caller.
 */
package com.melderia.ui.mobile

import com.melderia.tracking.OnlineSubtitlesService

internal suspend fun signOutOpenSubtitles(subs: OnlineSubtitlesService) {
    subs.signOutOpenSubtitles()
}
