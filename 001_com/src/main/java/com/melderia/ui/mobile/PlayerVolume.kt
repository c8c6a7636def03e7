package com.melderia.ui.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.melderia.ui.theme.AppColors
import com.melderia.ui.theme.OnVideo
import kotlin.math.roundToInt

/**
 * Upper limit on the width of the volume slider.
 */
internal val VolumeSliderMax = 120.dp

/**
 * The 0..max slider width available to the slider given the bar's total width.
 * It claims whatever the mute button and value label leave over up to
 * [sliderMax].
 */
internal fun volumeSliderWidth(maxWidth: Int, muteWidth: Int, labelWidth: Int, sliderMax: Int): Int =
    (maxWidth - muteWidth - labelWidth).coerceAtLeast(0).coerceAtMost(sliderMax.coerceAtLeast(0))

/**
 * A player audio control: a mute toggle, a volume slider (0..max), and the current
 * level. Lays out as a flat row (mute → slider → value); a tap on the button
 * toggles mute, dragging the slider sets the level.
 *
 * The mute button and value label keep their natural width; the slider gets the
 * room they leave, up to [VolumeSliderMax].
 */
@Composable
fun PlayerVolumeBar(
    control: PlayerVolume,
    onInteract: () -> Unit,
    modifier: Modifier = Modifier,
    muteShortcut: String? = null,
    onVideo: Boolean = true,
) {
    val volume by control.volume.collectAsState()
    val muted by control.muted.collectAsState()
    // When a shortcut is given, it is appended in parentheses to the button's content description.
    // Otherwise nothing is added.
    val shortcut = muteShortcut?.let { " ($it)" } ?: ""
    // While muted, the label shows "Muted" rather than the stored level, which is left unchanged.
    val level = if (muted) "Muted" else "${volume.roundToInt()}%"
    // Over the video the value text sits on the frame; off it, on the themed page.
    val labelColor = if (onVideo) OnVideo.text else AppColors.textDim

    // A custom Layout is used because the slider's width depends on the other two parts, which
    // must be measured first.
    Layout(
        content = {
            IconButton(
                onClick = {
                    control.setMuted(!muted)
                    onInteract()
                },
                modifier = Modifier.layoutId(VolumePart.Mute).testTag("volume_mute"),
            ) {
                Icon(
                    imageVector = when {
                        // Zero volume shows the same icon as muted. Below 50 shows the
                        // lower-volume icon.
                        muted || volume <= 0 -> Icons.AutoMirrored.Filled.VolumeOff
                        volume < 50 -> Icons.AutoMirrored.Filled.VolumeDown
                        else -> Icons.AutoMirrored.Filled.VolumeUp
                    },
                    contentDescription = if (muted) "Unmute$shortcut" else "Mute$shortcut",
                    tint = if (onVideo) Color.White else AppColors.text,
                )
            }
            PlayerTrack(
                value = if (muted) 0f else volume.toFloat(),
                onValueChange = {
                    control.setVolume(it.roundToInt().toDouble())
                    onInteract()
                },
                valueRange = 0f..control.max.toFloat(),
                modifier = Modifier.layoutId(VolumePart.Slider).testTag("volume_slider"),
                onVideo = onVideo,
            )
            // Level: percentage (or "Muted") on a single, clipped line.
            Text(
                text = level,
                style = MaterialTheme.typography.labelMedium,
                color = labelColor,
                modifier = Modifier.layoutId(VolumePart.Label).padding(start = 4.dp).testTag("volume_label"),
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
            )
        },
        modifier = modifier,
    ) { measurables, constraints ->
        val parts = measurables.associateBy { it.layoutId as VolumePart }
        // Mute and label are measured against a 1000dp-wide limit instead of the incoming width,
        // so they keep their natural size even when the bar is narrow. Height stays bounded only
        // if the parent bounds it.
        val natural = Constraints(0, 1000.dp.roundToPx(), 0, constraints.maxHeight.takeIf { constraints.hasBoundedHeight } ?: Int.MAX_VALUE)
        val mute = parts.getValue(VolumePart.Mute).measure(natural)
        val label = parts.getValue(VolumePart.Label).measure(natural)
        // Measure the mute button and value at natural width first, then hand
        // the slider the width they leave over, capped at VolumeSliderMax.
        val sliderMaxPx = VolumeSliderMax.roundToPx()
        val sliderWidth = if (constraints.hasBoundedWidth) {
            // For example, maxWidth 300px, mute 96px and label 60px leave 144px for the slider.
            // That is used as-is unless the 120dp cap in pixels is smaller. If mute and label
            // already fill the bar, the slider gets 0.
            volumeSliderWidth(constraints.maxWidth, mute.width, label.width, sliderMaxPx)
        } else {
            sliderMaxPx // unbounded slot: fall back to the maximum width
        }
        val slider = parts.getValue(VolumePart.Slider).measure(
            Constraints(minWidth = sliderWidth, maxWidth = sliderWidth, minHeight = 0, maxHeight = constraints.maxHeight),
        )
        // The sum can exceed maxWidth once the slider is 0. Coercing keeps the reported size
        // within the parent's constraints.
        val width = (mute.width + slider.width + label.width).coerceIn(constraints.minWidth, constraints.maxWidth)
        val height = maxOf(mute.height, slider.height, label.height).coerceIn(constraints.minHeight, constraints.maxHeight)
        layout(width, height) {
            // Each part is centred vertically in the tallest one. placeRelative mirrors the mute →
            // slider → value order in right-to-left layouts.
            mute.placeRelative(0, (height - mute.height) / 2)
            slider.placeRelative(mute.width, (height - slider.height) / 2)
            label.placeRelative(mute.width + slider.width, (height - label.height) / 2)
        }
    }
}
