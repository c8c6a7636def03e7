/*
 * Turns a PlayerVolume's volume and muted flows into a mute button, a slider and a text readout,
 * and sends user input back through setMuted and setVolume. Data flows one way: the setters update
 * the control, the flows emit new values, and the row recomposes. Icon, slider and label are all
 * derived from the same two collected values on each recomposition.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melderia.ui.theme.AppColors
import com.melderia.ui.theme.OnVideo
import kotlin.math.roundToInt

/**
 * The mobile player's volume bar: a tappable mute button, a draggable slider
 * from 0 to [PlayerVolume]'s maximum, and a live "NN%" readout. Reads
 * [PlayerVolume]'s state flows, so the slider, readout, and icon stay in sync;
 * writes back through its setters. Every interaction reports via [onInteract].
 *
 * [onVideo] selects colors for drawing over the video surface (white icon,
 * on-video text color) instead of the app's regular chrome colors. Defaults
 * to `true`.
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
    // A shortcut of "M" gives " (M)", so the description reads "Mute (M)"; a null shortcut gives
    // an empty suffix.
    val suffix = muteShortcut?.let { " ($it)" }.orEmpty()

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The muted key makes a new lambda whenever the muted state changes. Without it, the
        // lambda would keep its first muted value and every tap would set the same state again.
        val onToggleMute = remember(control, onInteract, muted) {
            {
                control.setMuted(!muted)
                onInteract()
            }
        }
        IconButton(
            onClick = onToggleMute,
            modifier = Modifier.testTag("volume_mute"),
        ) {
            // The checks run in order, so mute wins over level. A volume of 30 gives VolumeDown,
            // while exactly 50 fails the < 50 test and gives VolumeUp.
            val icon = when {
                muted || volume <= 0.0 -> Icons.AutoMirrored.Filled.VolumeOff
                volume < 50.0 -> Icons.AutoMirrored.Filled.VolumeDown
                else -> Icons.AutoMirrored.Filled.VolumeUp
            }
            Icon(
                imageVector = icon,
                contentDescription = if (muted) "Unmute$suffix" else "Mute$suffix",
                tint = if (onVideo) Color.White else AppColors.text,
            )
        }

        // While muted, the slider is drawn at 0 but the stored volume is left unchanged.
        val sliderValue = if (muted) 0f else volume.toFloat()
        val valueRange = 0f..control.max.toFloat()
        // This lambda does not read muted, so it is keyed only on control and onInteract. Slider
        // floats are rounded before they are stored, so 42.6 becomes 43.
        val onVolumeChange = remember(control, onInteract) {
            { value: Float ->
                control.setVolume(value.roundToInt())
                onInteract()
            }
        }
        PlayerTrack(
            value = sliderValue,
            valueRange = valueRange,
            onValueChange = onVolumeChange,
            onVideo = onVideo,
            modifier = Modifier
                .widthIn(min = 48.dp, max = 120.dp)
                .fillMaxWidth()
                .testTag("volume_slider"),
        )

        // The level is rounded with roundToInt, where halves round up, so a volume of 42.5 reads
        // "43%".
        val label = if (muted) "Muted" else "${volume.roundToInt()}%"
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = if (onVideo) OnVideo.text else AppColors.textDim,
            modifier = Modifier
                .widthIn(min = 40.dp)
                .padding(start = 4.dp)
                .testTag("volume_label"),
        )
    }
}
