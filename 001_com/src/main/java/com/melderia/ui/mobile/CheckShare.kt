/*
 * Runs a connection check on a network location and reports through Compose state: a count summary
 * on success, a problem message on failure.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState

import com.melderia.AppContainer
import com.melderia.network.NetworkLocation

internal suspend fun checkShare(
    container: AppContainer,
    location: NetworkLocation,
    checked: MutableState<String>,
    error: MutableState<String>,
    checking: MutableState<Boolean>,
) {
    runCatching { container.shares.check(location) }
        .onSuccess { entries ->
            val found = sortEntries(entries).size
            // A count of 1 gives "item"; any other count, zero included, is plural.
            checked.value = "Connected · $found ${if (found == 1) "item" else "items"} in this folder"
        }
        .onFailure { error.value = it.shareProblem(location) }
    // Reached after either outcome, because runCatching catches the failure.
    checking.value = false
}
