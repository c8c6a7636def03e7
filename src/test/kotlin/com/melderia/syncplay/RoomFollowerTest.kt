/*
 * Drives RoomFollower with a hand-set clock shared with a FakePlayer, so every follow call sees
 * exact positions. It checks rewinding when far ahead, slowing when slightly ahead, and the
 * unpause rules for each readiness mode.
 */
package com.melderia.syncplay

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RoomFollowerTest {
    /**
     * Seconds, moved only by the test.
     */
    private var now = 0.0
    private val follower = RoomFollower { now }
    private val player = FakePlayer { now }

    /** Starts [player] playing at [at] and lets the follower see it once (a file already open). */
    private fun playingAt(at: Double) {
        player.seek(at)
        player.setPaused(false)
        follower.follow(player, at, false, false, "me", "me", 0.0)
    }

    @Test
    fun aheadByMoreThanTheThresholdRewindsToTheRoom() {
        playingAt(100.0)
        now = 1.0
        // At 1 s the player has run from 100 to 101 while the room says 96, so it is 5 s ahead and
        // is sent back to 96, with the rewind credited to bob.
        val done = follower.follow(player, 96.0, false, false, "bob", "me", 0.0)
        assertEquals(listOf<SyncplayEvent>(SyncplayEvent.Rewound(96.0, "bob")), done)
        assertEquals(96.0, player.position, 0.001)
        assertFalse(player.userSeeked)
        // The follower's own rewind isn't reported as a local change to send to the room.
        assertEquals(null, follower.localChange(player))
    }

    @Test
    fun slightlyAheadSlowsDownUntilTheRoomCatchesUp() {
        follower.settings = SyncSettings(rewindOnDesync = true, slowOnDesync = true)
        playingAt(100.0)
        now = 1.0
        follower.follow(player, 99.0, false, false, "bob", "me", 0.0) // 2 s ahead
        // A gap under the rewind threshold only lowers the rate.
        assertEquals(RoomFollower.SLOWDOWN_RATE, player.rate)
        now = 41.0 // 40 s at 0.95: the player is at 139, the room too
        follower.follow(player, 139.0, false, false, "bob", "me", 0.0)
        assertEquals(1.0, player.rate)
        assertEquals(139.0, player.position, 0.001)
    }

    @Test
    fun unpauseRules() {
        val room = RoomState(
            username = "me",
            users = listOf(RoomUser("me", isReady = false), RoomUser("bob", isReady = true)),
        )
        // Another user being ready is enough for this mode, even though the user is not.
        assertTrue(RoomFollower.mayUnpause(room, UnpauseMode.IfOthersReady))
        // This mode needs the user to be ready already.
        assertFalse(RoomFollower.mayUnpause(room, UnpauseMode.IfAlreadyReady))
        val bobNotReady = room.copy(users = listOf(RoomUser("me", false), RoomUser("bob", false)))
        // Nobody is ready, so the minimum isn't met.
        assertFalse(RoomFollower.mayUnpause(bobNotReady, UnpauseMode.IfMinUsersReady))
        assertTrue(RoomFollower.mayUnpause(bobNotReady, UnpauseMode.Always))
        // A server without readiness never holds the user back.
        assertTrue(RoomFollower.mayUnpause(room.copy(users = listOf(RoomUser("me"), RoomUser("bob"))), UnpauseMode.IfAlreadyReady))
    }
}
