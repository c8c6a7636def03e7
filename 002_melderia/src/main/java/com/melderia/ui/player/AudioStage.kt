/*
 * Draws the audio-only stage over the player surface. It returns early unless a file is loaded and
 * playback is not showing video. When the player's visualizer is on, it draws only a compact card
 * in the bottom-left corner; otherwise it draws a full stage with a radial glow, animated idle
 * spectrum bars and a centered cover with title. Title and artist from the playback state win over
 * the caller's values, and cover bytes are collected from the player's coverArt flow. A frame loop
 * mutates a remembered IdleSpectrum and bumps a tick state that the Canvas reads, so the bars
 * redraw on every frame.
 */
package com.melderia.ui.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import coil3.compose.AsyncImage

import com.melderia.player.PlaybackState
import com.melderia.player.Player
import com.melderia.player.SpectrumMotion
import com.melderia.ui.theme.AppColors

import kotlinx.coroutines.isActive

/**
 * Stage shown while the loaded file is audio rather than video: the media's
 * cover with title/artist. With the player's visualizer enabled only a compact
 * info card is drawn; otherwise a full stage with an animated idle spectrum.
 */
@Composable
fun BoxScope.AudioStage(
    player: Player,
    state: PlaybackState,
    fileName: String,
    title: String,
    subtitle: String?,
    compact: Boolean,
) {
    // The stage is composed only when a file is loaded and playbackShowsVideo reports false;
    // otherwise nothing below runs, including the cover collection and the effects.
    val audioActive = state.fileLoaded && !playbackShowsVideo(state, fileName)
    if (!audioActive) return

    val accent = AppColors.accent
    val cover by player.coverArt.collectAsStateWithLifecycle()
    // A non-null value from the state replaces the caller's value even when it is blank; a blank
    // artist then hides the subtitle line through the check further down.
    val displayTitle = state.mediaTitle ?: title
    val displaySubtitle = state.mediaArtist ?: subtitle

    // Tint the player's audio visualizer with the accent during audio-only playback.
    LaunchedEffect(accent, state.audioOnly) {
        // Masking with 0xFFFFFF drops the alpha byte and passes only RGB, so 0xFF3366CC becomes
        // 0x3366CC. When audioOnly is false nothing is sent, and an earlier tint is not undone
        // here.
        if (state.audioOnly) player.setAudioVisualizerColor(accent.toArgb() and 0xFFFFFF)
    }

    // With the visualizer enabled, the function returns after the card, so the idle frame loop and
    // the full stage are never set up.
    if (state.audioVisualizer) {
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(if (compact) 16.dp else 28.dp)
                .widthIn(max = if (compact) 360.dp else 560.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.Black.copy(alpha = 0.46f))
                .padding(12.dp)
                .testTag("audio_stage"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            CoverArt(cover, coverSize = if (compact) 56.dp else 84.dp)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    displayTitle,
                    color = Color.White,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = if (compact) MaterialTheme.typography.titleMedium
                    else MaterialTheme.typography.headlineSmall,
                )
                // A null or blank subtitle skips the second text line entirely.
                displaySubtitle?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it,
                        color = Color.White.copy(alpha = 0.72f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // Returning here keeps the full-screen stage from being drawn behind the card.
        return
    }

    val url = state.url
    // Both remembers are keyed on the url, so a new file starts with fresh levels and phase, and
    // the tick resets to 0.
    val idle = remember(url) { IdleSpectrum() }
    val frameTick = remember(url) { mutableLongStateOf(0L) }
    // Idle animation ticks at display rate while playing.
    LaunchedEffect(state.paused, state.buffering, url) {
        // While the player is paused or buffering, no loop runs and the bars freeze at their last
        // levels. The effect restarts whenever paused, buffering or url changes.
        if (state.paused || state.buffering) return@LaunchedEffect
        var last = 0L
        while (isActive) {
            withFrameNanos { nanos ->
                val dt = if (last == 0L) 0.016f else ((nanos - last) / 1_000_000_000f).coerceIn(0f, 0.05f)
                last = nanos
                idle.phase += dt
                // The eased result is copied back into the same array rather than assigned,
                // because idle is remembered across frames and the Canvas reads idle.levels
                // directly.
                SpectrumMotion.approach(idle.levels, SpectrumMotion.idle(idle.phase), dt).copyInto(idle.levels)
                // The levels array is not observable state, so writing the tick is what
                // invalidates the Canvas draw.
                frameTick.longValue = nanos
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize().testTag("audio_stage")) {
        // Ambient glow behind the stage.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colors = listOf(accent.copy(alpha = 0.28f), Color(0xFF07090D), Color.Black),
                        radius = 900f,
                    )
                ),
        )

        // Idle spectrum bars along the bottom.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Reading the tick makes the canvas redraw on every frame.
            if (frameTick.longValue < 0L) return@Canvas
            val n = idle.levels.size
            val gap = size.width * 0.008f
            // n bars share the width with n + 1 gaps, each 0.8% of the width. At 1000 px wide with
            // 32 bars, gap is 8, the gaps take 264, and each bar is 736 / 32 = 23 px.
            val barW = (size.width - gap * (n + 1)) / n
            val baseY = size.height * 0.90f
            val maxH = size.height * if (compact) 0.28f else 0.34f
            for (i in 0 until n) {
                // Levels scale against maxH with a 4 px floor, so silent bars stay visible as
                // stubs. At 1000 px tall in non-compact mode, baseY is 900 and maxH is 340, so a
                // level of 0.5 draws a bar from 730 to 900.
                val h = (idle.levels[i] * maxH).coerceAtLeast(4f)
                val x = gap + i * (barW + gap)
                val brush = Brush.verticalGradient(
                    colors = listOf(accent.copy(alpha = 0.95f), accent.copy(alpha = 0.18f)),
                    startY = baseY - h,
                    endY = baseY,
                )
                // A corner radius of half the bar width gives each bar rounded, pill-like ends.
                drawRoundRect(
                    brush = brush,
                    topLeft = androidx.compose.ui.geometry.Offset(x, baseY - h),
                    size = androidx.compose.ui.geometry.Size(barW, h),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(barW / 2f, barW / 2f),
                )
                // Faint reflection below the baseline.
                drawRoundRect(
                    color = accent.copy(alpha = 0.10f),
                    topLeft = androidx.compose.ui.geometry.Offset(x, baseY + 6f),
                    size = androidx.compose.ui.geometry.Size(barW, h * 0.28f),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(barW / 2f, barW / 2f),
                )
            }
        }

        // The extra bottom padding lifts the centered cover and text above the spectrum bars.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 32.dp)
                .padding(bottom = if (compact) 24.dp else 48.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CoverArt(cover, coverSize = if (compact) 96.dp else 148.dp)
            Text(
                displayTitle,
                color = Color.White,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                style = if (compact) MaterialTheme.typography.titleLarge
                else MaterialTheme.typography.headlineMedium,
            )
            displaySubtitle?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    color = Color.White.copy(alpha = 0.72f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                    style = if (compact) MaterialTheme.typography.bodyMedium
                    else MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

/**
 * The cover is a square of coverSize whose corner radius is 16% of the side and whose fallback
 * icon is 42% of it; at 84 dp that gives about 13.4 dp corners and a 35.3 dp icon.
 */
@Composable
private fun CoverArt(bytes: ByteArray?, coverSize: androidx.compose.ui.unit.Dp) {
    Box(
        modifier = Modifier
            .size(coverSize)
            .clip(RoundedCornerShape(coverSize * 0.16f))
            .background(AppColors.surfaceHigh),
        contentAlignment = Alignment.Center,
    ) {
        // Music-note fallback shows beneath whenever there is no cover (or
        // while the cover image is still decoding).
        Icon(
            Icons.Filled.Audiotrack,
            contentDescription = null,
            modifier = Modifier.size(coverSize * 0.42f),
            tint = AppColors.accent,
        )
        // With null bytes only the icon shows. Otherwise the cropped image fills the box and
        // covers the icon once it has decoded.
        if (bytes != null) {
            AsyncImage(
                model = bytes,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
