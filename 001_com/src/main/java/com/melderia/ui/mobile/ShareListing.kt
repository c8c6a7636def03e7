package com.melderia.ui.mobile

import com.melderia.network.NetworkEntry

/** The three states a share listing can be in at any moment - sealed, so a screen cannot
 *  end up showing "loading" and "empty folder" at once (which is what a pair of booleans allows). */
sealed interface ShareListing {
    data object Loading : ShareListing
    /**
     * An empty entries list means an empty folder, never a listing still loading.
     */
    data class Loaded(val entries: List<NetworkEntry>) : ShareListing
    data class Failed(val reason: String) : ShareListing
}
