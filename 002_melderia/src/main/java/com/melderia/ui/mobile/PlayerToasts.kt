/*
 * Shows room feed messages as a short-lived stack over the player. A collector built from the
 * container appends each message to shown as a pair whose first part is a timestamp. A second
 * effect, restarted whenever a newer toast arrives, sleeps until the oldest toast is TOAST_MS old,
 * drops it, and repeats until the list is empty.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melderia.AppContainer
import com.melderia.sync.FeedMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.onSubscription

private const val TOAST_MS = 6_000L
/**
 * How far back, measured by each message's atMillis, already-posted messages are replayed when the
 * feed subscription starts.
 */
private const val JUST_POSTED_MS = 2_000L

/** The room's notices, and its chat when chat on video is on, over the video for a few seconds. */
@Composable
fun PlayerToasts(container: AppContainer, modifier: Modifier = Modifier) {
    val shown = remember { mutableStateOf<List<Pair<Long, FeedMessage>>>(emptyList()) }
    LaunchedEffect(Unit) {
        val toasts = PlayerToastsCollector(container, shown)
        // A notice posted as the player opened (a file that couldn't be opened) shows too.
        container.sync.feed.onSubscription {
            // onSubscription runs once the collector is attached, so anything posted just before
            // is taken from messages instead of being missed.
            container.sync.messages.value.filter { System.currentTimeMillis() - it.atMillis < JUST_POSTED_MS }.forEach { toasts.emit(it) }
        }.collect(toasts)
    }
    val newest = shown.value.lastOrNull()?.first
    LaunchedEffect(newest) {
        while (shown.value.isNotEmpty()) {
            // The first part of a pair is read as a System.nanoTime stamp. Example: a toast added
            // 4.5 s ago waits 1 500 ms, and one already past 6 s is dropped at once.
            val wait = TOAST_MS - (System.nanoTime() - shown.value.first().first) / 1_000_000
            if (wait > 0) delay(wait)
            shown.value = shown.value.drop(1)
        }
    }
    if (shown.value.isEmpty()) return
    Column(modifier.testTag("player_toasts")) {
        shown.value.forEach { (_, msg) ->
            Text(
                msg.from?.let { "$it: ${msg.text}" } ?: msg.text,
                color = Color.White,
                modifier = Modifier.padding(vertical = 2.dp).background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
    }
}
