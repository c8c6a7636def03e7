package com.melderia.ui.mobile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.melderia.player.PlaybackState
import com.melderia.player.Player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The state with its position zeroed, so that a change of position alone does not
 * count as a new state. Returns the same instance when the position is already zero.
 */
fun PlaybackState.withoutClock(): PlaybackState =
    if (position == 0.0) this else copy(position = 0.0)

/**
 * The player's state without its clock, emitting only when something other than the
 * position changes. Screens collect this instead of reading `state.position` directly.
 */
fun Player.stateWithoutClock(): Flow<PlaybackState> = state.map { it.withoutClock() }.distinctUntilChanged()

/**
 * Keyed on the player, so recomposition reuses one flow and only a different player restarts
 * collection. The first value is the current state without its clock, so the first frame never
 * shows a default, and collection pauses while the lifecycle is below started.
 */
@Composable
fun Player.collectStateWithoutClock() =
    remember(this) { stateWithoutClock() }.collectAsStateWithLifecycle(initialValue = state.value.withoutClock())

/** Same, but NOT frozen while the lifecycle is stopped: use it where a predicate
 *  (e.g. `state.playing`) gates state that should KEEP updating while stopped - with
 *  `collectAsStateWithLifecycle`, a gate that opens while stopped would leave what it
 *  gates on screen stale. */
@Composable
fun Player.collectStateWithoutClockAlways() =
    remember(this) { stateWithoutClock() }.collectAsState(initial = state.value.withoutClock())
