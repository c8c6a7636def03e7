/*
 * Holds one composable lambda with a RowScope receiver, for the content slot of any composable
 * that supplies a row scope. It lays out a logout icon, an 8 dp gap and the label side by side.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared content of the exit button on the desktop home screen.
object DesktopHomeContent {
    /**
     * The icon's content description is null, so screen readers take the label from the text
     * beside it. softWrap false and maxLines 1 keep that label on one line even when the row is
     * narrow.
     */
    val exitButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Logout, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            "Exit",
            softWrap = false,
            maxLines = 1
        )
    }
}
