package com.melderia.ui.mobile

import kotlinx.coroutines.flow.StateFlow

/**
 * Volume and mute control of a player.
 */
interface PlayerVolume {
	/**
	 * StateFlows always hold a current value, so readers need no default.
	 */
	val volume: StateFlow<Double>
	val muted: StateFlow<Boolean>
	val max: Double

	fun setVolume(percent: Double)
	fun setMuted(muted: Boolean)
}
