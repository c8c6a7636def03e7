/*
 * Draws the player's debug overlay from a PlayerDebugInfo snapshot. The overload that takes a
 * Player collects its debugInfo state and passes each non-null value to the overload that takes
 * info. That overload draws a one-line header, then the facts and log halves, stacked or side by
 * side depending on width. Facts shows each name and value pair with the name in the accent
 * colour. Log shows each line tinted by lineColor: red for error or fatal markers, amber for
 * warnings, grey otherwise.
 */
package com.melderia.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melderia.player.Player
import com.melderia.player.PlayerDebugInfo

// Debug-mode overlay. Two halves: codec/session facts and a colour-coded
// live log. Both halves clip their content to their own bounds; the log
// anchors to the bottom so its most recent lines stay visible.
private val Accent = Color(0xFF80D8FF)

@Composable
fun DebugPanel(player: Player, appVersion: String, modifier: Modifier = Modifier) {
    // collectAsState makes this function recompose each time debugInfo emits a new value.
    val debugInfo by player.debugInfo.collectAsState()
    // While debugInfo is null the early return emits no layout at all, so no empty black box
    // appears.
    val info = debugInfo ?: return
    DebugPanel(info = info, appVersion = appVersion, modifier = modifier)
}

/**
 * This overload draws from info alone, without needing a Player.
 */
@Composable
fun DebugPanel(info: PlayerDebugInfo, appVersion: String, modifier: Modifier = Modifier) {
    // Because padding comes before this node in the chain, maxWidth is the width inside the 8dp
    // padding, and the 600dp test uses that width. The testTag "debug_panel" lets UI tests find
    // the panel.
    BoxWithConstraints(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Black.copy(alpha = 0.78f))
            .padding(8.dp)
            .testTag("debug_panel"),
    ) {
        // Narrow panels stack the facts above the log; wide ones put the
        // two halves side by side.
        val compact = maxWidth < 600.dp
        // The header has no weight, so the weighted children below share whatever height is left
        // after it.
        Column(modifier = Modifier.fillMaxSize()) {
            // One line with an ellipsis keeps the header to a single row, so it never takes height
            // from the halves below.
            Text(
                text = "DEBUG MODE · MeldeRia $appVersion " +
                    "· log: ${info.logSource} " +
                    "· save it in Settings > Playback > Save debug report",
                color = Accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            if (compact) {
                // The 0.45 and 0.55 weights split the height left after the header: with 400dp
                // left, facts get 180dp and the log gets 220dp.
                Facts(info, Modifier.fillMaxWidth().weight(0.45f))
                Log(info, Modifier.fillMaxWidth().weight(0.55f))
            } else {
                // weight(1f) gives the row all the column height that remains below the header.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // These weights split the width left after the 12dp gap: from 812dp, 800dp
                    // remains, so facts get 336dp and the log gets 464dp.
                    Facts(info, Modifier.weight(0.42f).fillMaxHeight())
                    Log(info, Modifier.weight(0.58f).fillMaxHeight())
                }
            }
        }
    }
}

@Composable
private fun Facts(info: PlayerDebugInfo, modifier: Modifier) {
    // The Box clips overflow, so facts that don't fit are cut off at the bottom.
    Box(modifier = modifier.clipToBounds()) {
        Column(modifier = Modifier) {
            // One Text is drawn per fact, in the iteration order of info.facts.
            for ((name, value) in info.facts) {
                Text(
                    text = buildAnnotatedString {
                        // Only the name and its ": " suffix take the accent colour; the value
                        // keeps the white set on the Text.
                        withStyle(SpanStyle(color = Accent)) { append("$name: ") }
                        append(value)
                    },
                    color = Color.White,
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

@Composable
private fun Log(info: PlayerDebugInfo, modifier: Modifier) {
    // clipToBounds hides the oldest lines that the bottom anchoring pushes above the top edge.
    Box(modifier = modifier.clipToBounds()) {
        Column(
            // wrapContentHeight(Bottom): when the lines outgrow the box,
            // the top ones clip off and the newest stay visible.
            modifier = Modifier
                .align(Alignment.BottomStart)
                .wrapContentHeight(Alignment.Bottom, unbounded = true),
        ) {
            // Each log entry is its own Text capped at three rows, so one long entry can't take
            // more than three rows of the box.
            for (line in info.log) {
                Text(
                    text = line,
                    color = lineColor(line),
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// The log level appears as a letter before a slash (" E/"): colour the
// whole line by it.
fun lineColor(line: String): Color = when {
    " E/" in line || " F/" in line -> Color(0xFFFF8A80)
    " W/" in line -> Color(0xFFFFD180)
    else -> Color(0xFFE0E0E0)
}
