package com.melderia.ui.mobile

import androidx.compose.runtime.DisposableEffectResult
import com.melderia.local.SeekFrames

/** Releases the seek frame source when the effect is disposed. */
internal class SeekFrameDisposer(private val source: SeekFrames) : DisposableEffectResult {
	/**
	 * Runs on every dispose, including effect restarts when keys change.
	 */
	override fun dispose() {
		source.release()
	}
}
