package com.melderia.sync

import com.melderia.player.Player
import com.melderia.syncplay.PlayerAdapter

/**
 * Ponte entre o [Player] local (mpv) e o [PlayerAdapter] do SyncPlay.
 * Seeks vindos do sync usam [Player.seekFromSync]; os do usuário, [Player.seek].
 */
class MpvPlayerAdapter(private val player: Player) : PlayerAdapter {
    /**
     * Every property reads the player live on each access; this adapter caches no state.
     */
    override val isFileLoaded get() = player.isFileLoaded
    override val duration get() = player.duration
    override val position get() = player.currentPosition()
    override val isPaused get() = player.isPaused
    override val userSeeked get() = player.userSeeked

    override fun setPaused(paused: Boolean) { player.setPaused(paused) }
    override fun seek(position: Double) { player.seekFromSync(position) }
    /**
     * The two seek paths are deliberately crossed; swapping them would mix sync seeks with user
     * seeks.
     */
    override fun seekAsUser(position: Double) { player.seek(position) }
    override fun setSpeed(speed: Double) { player.setSpeed(speed) }
}
