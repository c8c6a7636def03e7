/*
 * Holds one snapshot-backed flag, so composables reading active recompose whenever it changes.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object PlayerPictureInPicture {
    var active by mutableStateOf(false)
}
