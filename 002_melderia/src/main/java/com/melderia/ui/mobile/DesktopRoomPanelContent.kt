/*
 * Keeps two stateless composable lambdas as vals, so every caller passes the same icon and
 * placeholder instances to the panel's slots.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melderia.ui.theme.AppColors

// Shared content of the room panel: the close icon and the link input placeholder.
object DesktopRoomPanelContent {
    /**
     * The icon is tinted with AppColors.textDim at 18 dp and has its own description, since no
     * text labels it.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close, "Close the panel", Modifier.size(18.dp), AppColors.textDim
        )
    }

    val linkPlaceholder: @Composable () -> Unit = {
        Text(
            "https://\u2026 (Enter adds, several separated by spaces)"
        )
    }
}
