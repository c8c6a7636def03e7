package com.melderia.player

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/** The idle spectrum bars drawn behind audio-only files: their target shape and easing. */
object SpectrumMotion {
    const val BARS = 32

    /** Bar heights (0..1) for the animation time [phase] in seconds: slow waves, higher at the low end. */
    fun idle(phase: Float): FloatArray = FloatArray(BARS) { i ->
        val x = i / (BARS - 1f)
        val wave = 0.5f + 0.25f * sin(phase * 1.7f + x * 6f) + 0.15f * sin(phase * 3.1f - x * 11f)
        (wave * (1f - 0.45f * x)).coerceIn(0.05f, 1f)
    }

    /** [levels] moved toward [target] over [dt] seconds; rising is faster than falling. */
    fun approach(levels: FloatArray, target: FloatArray, dt: Float): FloatArray = FloatArray(levels.size) { i ->
        val goal = target.getOrElse(i) { 0f }
        val rate = if (goal > levels[i]) 18f else 6f
        levels[i] + (goal - levels[i]) * (1f - exp(-rate * dt))
    }
}
