/*
 * LabeledIconButton draws a clickable icon in one of two layouts, chosen by the LocalIconLabels
 * composition local: a plain 48dp IconButton, or a transparent rounded Surface that stacks the
 * icon over a one-line caption. Both layouts share onClick, enabled and tint, and LabelMaxWidth
 * caps the caption width.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melderia.ui.theme.LocalIconLabels
import com.melderia.ui.theme.onVideoLabel

/** Icon button that shows a text label under the icon when icon labels are enabled. */
@Composable
fun LabeledIconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = MaterialTheme.colorScheme.onSurface,
    onVideo: Boolean = false,
    /** Text shown under the icon (defaults to [label]). */
    shortLabel: String = label,
) {
    // When labels are off, the function returns right after the plain button, so shortLabel and
    // onVideo have no effect on that path.
    if (!LocalIconLabels.current) {
        IconButton(
            onClick = onClick,
            modifier = modifier.size(48.dp),
            enabled = enabled,
        ) {
            // label serves as the icon's content description in both layouts, even when a
            // different shortLabel is shown.
            Icon(icon, label, tint = tint)
        }
        return
    }

    // The 48dp minimums give the same touch target as the plain button while letting the Surface
    // grow to fit the caption.
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp).widthIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        color = Color.Transparent,
        contentColor = tint,
    ) {
        // Alpha 0.38 dims both icon and caption when disabled. Width is at most 84dp: a caption of
        // up to 76dp plus 4dp padding on each side.
        Column(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp)
                .alpha(if (enabled) 1f else 0.38f),
            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(icon, label, modifier = Modifier.size(24.dp), tint = tint)
            // The caption stays on one line and is ellipsized past LabelMaxWidth; onVideoLabel is
            // applied only when onVideo is true.
            Text(
                text = shortLabel,
                style = MaterialTheme.typography.labelSmall,
                color = tint,
                fontSize = 11.sp,
                maxLines = 1,
                textAlign = TextAlign.Center,
                lineHeight = 13.sp,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .widthIn(max = LabelMaxWidth)
                    .then(if (onVideo) Modifier.onVideoLabel() else Modifier),
            )
        }
    }
}
val LabelMaxWidth: Dp = 76.dp
