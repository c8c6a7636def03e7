/*
 * A PlayerAdapter for tests whose position comes from a base position, the clock reading when that
 * base was set and the rate, so time moves only when the given clock does. Each pause, seek or
 * speed change first fixes the current position as the new base.
 */
package com.melderia.syncplay

/** A player whose position runs on [clock]. */
class FakePlayer(private val clock: () -> Double) : PlayerAdapter {
    override var isFileLoaded = true
    override val duration = 3600.0
    override var userSeeked = false
    var rate = 1.0
    private var base = 0.0
    private var at = clock()
    private var paused = true
    /**
     * While playing, the base grows by elapsed time times rate: based at 101 when the clock read
     * 1, at rate 0.95 and clock 41, it reports 139.
     */
    override val position get() = if (paused) base else base + (clock() - at) * rate
    override val isPaused get() = paused

    private fun set(pos: Double) { base = pos; at = clock() }
    override fun setPaused(paused: Boolean) { set(position); this.paused = paused }
    override fun seek(position: Double) { set(position); userSeeked = false }
    override fun seekAsUser(position: Double) { set(position); userSeeked = true }
    override fun setSpeed(speed: Double) { set(position); rate = speed }
}
