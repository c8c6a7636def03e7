package com.melderia.ui.mobile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.melderia.local.SeekFrames
import com.melderia.local.SeekOffers
import com.melderia.local.previewTarget
import com.melderia.media.SkipSegment
import com.melderia.player.PlaybackState
import com.melderia.ui.player.formatClock
import com.melderia.ui.player.playbackInfo
import com.melderia.ui.theme.AppColors
import com.melderia.ui.theme.OnVideo
import com.melderia.ui.theme.onVideoLabel

import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.ranges.ClosedFloatingPointRange

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.sync.Mutex

/** The seek row: the track with skip and chapter marks, a bubble with the time, chapter and
 *  preview frame under a drag or hover, and the position, playback info and duration below. */
@Composable
fun TvSeekBar(
    state: PlaybackState,
    position: Double,
    /** Called on any drag or hover over the track. */
    onInteract: () -> Unit,
    frames: SeekFrames? = null,
    segments: List<SkipSegment> = emptyList(),
    onVideo: Boolean = true,
    /** Passed on to [playbackInfo]. */
    showStats: Boolean = false,
    onSeek: (Double) -> Unit,
) {
    // The time under a drag or under the pointer; the drag also drives the position label.
    var dragging by remember { mutableStateOf<Float?>(null) }
    var hovering by remember { mutableStateOf<Float?>(null) }
    // The pixel width of the track box, used to place the bubble over the knob.
    var width by remember { mutableIntStateOf(0) }
    val duration = state.duration
    // While dragging, the drag value replaces the playback position in the label and the track.
    val shown = dragging?.toDouble() ?: position
    // Null while the duration is not positive, so the bubble's pointing / duration never divides
    // by zero.
    val pointing = (dragging ?: hovering)?.toDouble()?.takeIf { duration > 0.0 }
    // The chapter under the pointer, if any.
    val chapters = chapterBoundaries(state.chapters, duration)
    val chapter = pointing?.let { chapterTitleAt(chapters, it) }
    val density = LocalDensity.current
    // The widest a frame is decoded at.
    val previewWidth = with(density) { PREVIEW_WIDTH.roundToPx() }.coerceAtMost(MAX_PREVIEW_PIXELS)
    val frame = rememberSeekFrame(frames, state.url, duration, pointing, previewWidth)
    // Text over the picture uses the on-video colour and label styling; elsewhere the dim text colour.
    val labelColor = if (onVideo) OnVideo.text else AppColors.textDim
    val labelModifier = if (onVideo) Modifier.onVideoLabel() else Modifier
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The bubble is boxed over the track so its offset follows the pointed fraction.
        Box(
            Modifier.fillMaxWidth().onSizeChanged { width = it.width },
            contentAlignment = Alignment.CenterStart,
        ) {
            PlayerTrack(
                value = shown.toFloat(),
                valueRange = 0f..duration.toFloat().coerceAtLeast(0.01f),
                onValueChange = { dragging = it; onInteract() },
                modifier = Modifier.fillMaxWidth().testTag("seek_slider"),
                onValueChangeFinished = { dragging?.let { onSeek(it.toDouble()) }; dragging = null },
                // How far playback is cached ahead of the current position.
                buffered = (position + state.cacheSeconds).toFloat(),
                enabled = duration > 0.0,
                onHover = { hovering = it; if (it != null) onInteract() },
                onVideo = onVideo,
                marks = {
                    SkipMarks(segments, duration, Modifier.matchParentSize())
                    // Drawn last, so chapter boundaries sit over the skip intervals.
                    ChapterMarks(state.chapters, duration, Modifier.matchParentSize())
                },
            )
            if (pointing != null) {
                // The pointed time as a fraction of the duration, with the measured track width to
                // place the bubble.
                SeekBubble(formatClock(pointing), chapter, frame, ((pointing) / duration).toFloat(), width)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(formatClock(shown), modifier = labelModifier, color = labelColor, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.weight(1f))
            // Left out while there is no playback info to show.
            playbackInfo(state, showStats).takeIf { it.isNotEmpty() }?.let {
                Text(it, modifier = labelModifier, color = labelColor, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.width(24.dp))
            Text(formatClock(duration), modifier = labelModifier, color = labelColor, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * The tag above the track at [fraction] of [trackWidth]: an optional preview frame, an optional
 * chapter title, and the time. It is kept within the track's width and lifted above the knob.
 */
@Composable
private fun SeekBubble(time: String, chapter: String?, frame: androidx.compose.ui.graphics.ImageBitmap?, fraction: Float, trackWidth: Int) {
    val density = LocalDensity.current
    // The knob is centred on the track's middle, so the bubble's bottom ends 8dp above the knob's
    // top.
    val lift = with(density) { (KNOB / 2 + 8.dp).roundToPx() }
    Column(
        modifier = Modifier
            .layout { measurable, constraints ->
                // Measured unconstrained and laid out with no size of its own.
                val placeable = measurable.measure(Constraints())
                // A zero-size layout, so the bubble takes no room in the box and does not grow its
                // height. It is drawn above the track's vertical centre.
                layout(0, 0) {
                    // Centred on the pointed x, then clamped to the track. For example, a 200 px
                    // bubble at 0.5 of 1000 px sits at 400; at 0.05 it would sit at -50 and is
                    // clamped to 0. A bubble wider than the track is pinned at 0.
                    val x = (fraction * trackWidth - placeable.width / 2f)
                        .roundToInt()
                        .coerceIn(0, (trackWidth - placeable.width).coerceAtLeast(0))
                    placeable.place(x, -placeable.height - lift)
                }
            }
            .testTag("seek_preview"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (frame != null) {
            Image(
                bitmap = frame,
                contentDescription = null,
                modifier = Modifier
                    .width(PREVIEW_WIDTH)
                    .testTag("seek_frame")
                    .clip(RoundedCornerShape(6.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.6f), RoundedCornerShape(6.dp)),
                contentScale = ContentScale.FillWidth,
            )
            Spacer(Modifier.height(4.dp))
        }
        if (chapter != null) {
            // One line, ellipsised, so a long title does not grow the bubble.
            Text(
                chapter,
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .testTag("seek_chapter")
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color.Black.copy(alpha = 0.75f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.height(4.dp))
        }
        Text(
            time,
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(Color.Black.copy(alpha = 0.75f))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * The preview frame for the time under the pointer, or null when there is none.
 *
 * Times are grouped into steps; a frame is decoded on the IO threads after a short pause, one at
 * a time, the recent ones kept, and only the latest wanted step is worked on ([loadSeekFrame]).
 */
@Composable
private fun rememberSeekFrame(frames: SeekFrames?, url: String?, duration: Double, at: Double?, width: Int): androidx.compose.ui.graphics.ImageBitmap? {
    if (frames == null) return null
    val source = frames
    // Null without a url, without a positive duration, or when no preview can be tried (a relayed
    // file before it is whole: reading it would move the room's download).
    val video = url?.let(::previewTarget)?.takeIf { it.isNotEmpty() && duration > 0.0 && canPreviewAny(it) } ?: return null
    // About two hundred steps across the item, but never less than a second apart.
    val step = (duration / 200).coerceAtLeast(1.0)
    // A new cache starts with each item or step.
    val cache = remember(video, step) { SeekFrameCache() }
    // Keyed on the item only, so a step change keeps showing the last frame until a new one
    // arrives.
    val frameState = remember(video) { mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null) }
    // The step index under the pointer.
    val wantedIndex = at?.let { (it / step).roundToLong() }
    // The effect reads the index through State, so pointer moves do not restart it.
    val wanted by rememberUpdatedState(wantedIndex)
    LaunchedEffect(video, step) {
        // The lock keeps decodes one at a time. collectLatest drops the work for an older index
        // once a newer one arrives.
        val decoding = Mutex()
        snapshotFlow { wanted }
            .filterNotNull()
            .distinctUntilChanged()
            .collectLatest { index -> loadSeekFrame(index, cache, decoding, frameState, source, video, step, width) }
    }
    // Lets the source go when the item changes or the bar leaves the composition.
    DisposableEffect(video) { SeekFrameDisposer(source) }
    // Only shown while something is pointed at.
    return if (at != null) frameState.value else null
}

/** Whether a preview can be tried for [url]: [SeekFrames] or [SeekOffers] know it, or it is an http(s) address. */
private fun canPreviewAny(url: String): Boolean =
    com.melderia.local.SeekFrames.canPreview(url) ||
        com.melderia.local.SeekOffers.of(url) != null ||
        url.startsWith("http://") || url.startsWith("https://")

/**
 * The playback slider, drawn by hand: a rounded track with an optional buffered band, the
 * played fill in the accent colour, caller-drawn marks, and a knob shown while the track is
 * hovered or pressed.
 */
@Composable
fun PlayerTrack(
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    onValueChangeFinished: () -> Unit = {},
    buffered: Float? = null,
    enabled: Boolean = true,
    /** The value under the pointer, or null once it leaves the track. */
    onHover: ((Float?) -> Unit)? = null,
    /** Whether the track sits over the picture; picks the base colour of the track. */
    onVideo: Boolean = true,
    /** Drawn inside the track, over the played fill. */
    marks: @Composable BoxScope.() -> Unit = {},
) {
    // A zero or inverted range falls back to a span of 1, so fractionOf never divides by zero;
    // every fraction is then 0 or 1.
    val span = (valueRange.endInclusive - valueRange.start).takeIf { it > 0f } ?: 1f
    // The pointer coroutines outlive recompositions, so they read the latest values through State.
    val changeState = rememberUpdatedState(onValueChange)
    val finishedState = rememberUpdatedState(onValueChangeFinished)
    val rangeState = rememberUpdatedState(valueRange)
    val hoverAtState = rememberUpdatedState(onHover)
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    // Set by the press gesture, since the hover source reports only hovering.
    val pressedState = remember { mutableStateOf(false) }
    // The track's pixel width, used to place the knob.
    val widthState = remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    val knob = with(density) { KNOB.toPx() }

    val fraction = fractionOf(valueRange, span, value)
    val trackBaseColor = if (onVideo) Color.White else AppColors.text
    Box(
        modifier = modifier
            .height(playerTrackTouchHeight)
            .onSizeChanged { widthState.intValue = it.width }
            .hoverable(interactionSource = hover, enabled = enabled)
            .semantics(mergeDescendants = false) {
                progressBarRangeInfo =
                    ProgressBarRangeInfo(value.coerceIn(valueRange), valueRange)
                if (enabled) {
                    // An accessibility step is clamped and finished at once, so a single action
                    // commits the seek.
                    setProgress { target: Float ->
                        changeState.value(target.coerceIn(rangeState.value))
                        finishedState.value()
                        true
                    }
                }
            }
            .pointerInput(enabled) {
                if (!enabled) return@pointerInput
                // The value under x, across the full width of the track.
                fun at(x: Float): Float {
                    val range = rangeState.value
                    // Width is at least 1 so an unmeasured track does not divide by zero. For
                    // example, x 200 on an 800 px track over 0..3600 gives 900.
                    return range.start + (x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f) *
                        (range.endInclusive - range.start)
                }
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Consumed so that enclosing gestures do not take the press.
                    down.consume()
                    pressedState.value = true
                    // A tap alone sets the value, before any drag.
                    changeState.value(at(down.position.x))
                    horizontalDrag(down.id) { change ->
                        change.consume()
                        changeState.value(at(change.position.x))
                    }
                    pressedState.value = false
                    // Reached however horizontalDrag returns, so a tap, a drag and a drag taken by
                    // another handler all end in one finished call.
                    finishedState.value()
                }
            }
            .pointerInput(enabled, onHover != null) {
                if (enabled && onHover != null) {
                    awaitPointerEventScope {
                        // Runs until the pointer input is restarted or leaves the composition.
                        while (true) {
                            val event = awaitPointerEvent()
                            when (event.type) {
                                PointerEventType.Enter, PointerEventType.Move -> {
                                    // Only the first pointer's x is used.
                                    event.changes.firstOrNull()?.position?.x?.let { x ->
                                        val range = rangeState.value
                                        // The same mapping as at(); the hover value is clamped to
                                        // the range.
                                        val f = (x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
                                        hoverAtState.value?.invoke(range.start + f * (range.endInclusive - range.start))
                                    }
                                }
                                // Reports null on leaving, which hides the bubble.
                                PointerEventType.Exit -> hoverAtState.value?.invoke(null)
                                else -> {}
                            }
                        }
                    }
                }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // The track, clipped to rounded ends; the buffered band and the fill are cut by the same clip.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(TRACK)
                .clip(RoundedCornerShape(TRACK / 2))
                .background(trackBaseColor.copy(alpha = 0.2f)),
            contentAlignment = Alignment.TopStart,
        ) {
            // fractionOf clamps, so a buffered end past the range fills the whole track.
            if (buffered != null) {
                // The buffered band, behind the played fill.
                Box(
                    Modifier
                        .fillMaxWidth(fractionOf(valueRange, span, buffered))
                        .fillMaxHeight()
                        .background(trackBaseColor.copy(alpha = 0.25f)),
                )
            }
            // Drawn after the buffered band, so the played fill covers it.
            Box(
                Modifier
                    .fillMaxWidth(fraction)
                    .fillMaxHeight()
                    .background(AppColors.accent),
            )
            // Inside the clipped track, so the marks are cut to its rounded ends.
            marks()
        }
        // The knob: an accent circle centred on the current fraction.
        if (enabled && (hovered || pressedState.value)) {
            // Not clamped. At fraction 0 the knob starts half its width left of the track, and at
            // 1 it ends half past it.
            Box(
                Modifier
                    .offset { IntOffset((fraction * widthState.intValue - knob / 2).roundToInt(), 0) }
                    .size(KNOB)
                    .clip(CircleShape)
                    .background(AppColors.accent),
            )
        }
    }
}

/** Each skip segment as a band across the track; nothing is drawn without segments or a positive duration. */
@Composable
fun SkipMarks(segments: List<SkipSegment>, duration: Double, modifier: Modifier = Modifier) {
    if (segments.isEmpty() || duration <= 0.0) return
    Canvas(modifier.testTag("skip_marks")) {
        for (s in segments) {
            // Clamped to the track. For example, 30–90 s of a 600 s item on 1200 px spans 60–180
            // px. An end before its start still draws a two-pixel band at the start.
            val from = (s.start / duration).coerceIn(0.0, 1.0).toFloat() * size.width
            val to = (s.end / duration).coerceIn(0.0, 1.0).toFloat() * size.width
            drawRect(
                color = SKIP_MARK,
                topLeft = Offset(from, 0f),
                // At least two pixels wide, so a short segment stays visible.
                size = androidx.compose.ui.geometry.Size((to - from).coerceAtLeast(2f), size.height),
            )
        }
    }
}

private val SKIP_MARK = Color(0xFFFFC14D).copy(alpha = 0.75f)

private val TRACK = 6.dp
private val KNOB = 14.dp
/** The width of the preview frame in the seek bubble. */
private val PREVIEW_WIDTH = 176.dp
/** The widest, in pixels, a preview frame is decoded at. */
private const val MAX_PREVIEW_PIXELS = 360

/**
 * Clamped to 0..1; span must be positive. For example, 150 in 0..600 gives 0.25.
 */
private fun fractionOf(valueRange: ClosedFloatingPointRange<Float>, span: Float, v: Float): Float =
    ((v - valueRange.start) / span).coerceIn(0f, 1f)
