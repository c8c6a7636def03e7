/*
 * Draws a clickable card that puts a fixed-size accent icon beside a title and a dimmed detail
 * line, and ends the row with a small coloured dot when a colour is passed. The caller supplies
 * the click action, the colour and any outer modifier; the card sets its own surface colours,
 * rounded shape, padding and hand cursor on hover.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melderia.ui.theme.AppColors
import com.melderia.ui.theme.SurfaceInk

/** A Home card: icon, title, one line of detail and, when [dot] is given, a status dot in that colour. */
@Composable
fun StatusCard(
    icon: ImageVector,
    title: String,
    detail: String,
    dot: Color?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole card is the click target through Card's onClick overload. The caller's modifier
    // comes first and the hand hover icon is appended to it, so the caller's size and placement
    // still apply.
    Card(
        onClick = onClick,
        modifier = modifier.pointerHoverIcon(PointerIcon.Hand),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface, contentColor = AppColors.onSurface),
    ) {
        SurfaceInk {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // A null contentDescription marks the icon as decorative, so the title text is
                // what accessibility services read.
                Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = AppColors.accent)
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the text column only the width left over by the icon, the
                // spacers and the dot, so long text is ellipsized instead of pushing the dot off
                // the card.
                Column(Modifier.weight(1f)) {
                    // The title is held to one line and the detail below it to two, each cut with
                    // an ellipsis.
                    Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        detail,
                        color = AppColors.textDim,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // With a null colour neither the spacer nor the dot is emitted, so the text column
                // takes the freed width.
                if (dot != null) {
                    Spacer(Modifier.width(10.dp))
                    // A 10 dp circle filled with the given colour; it has no semantics of its own.
                    Box(Modifier.size(10.dp).background(dot, CircleShape))
                }
            }
        }
    }
}
