package com.melderia.syncplay

import kotlin.math.abs

/**
 * Keeps the local player on the room's clock with Syncplay's rules (jump on a seek, follow pause,
 * rewind or slow down when ahead), and tells the user's own pauses and seeks from the ones it made.
 */
class RoomFollower(private val clock: () -> Double = { System.nanoTime() / 1e9 }) {
    /** What the user did to the player since the last look. */
    data class LocalChange(val position: Double, val paused: Boolean, val seeked: Boolean, val pauseChanged: Boolean)

    var settings = SyncSettings()
    private var slowed = false
    private var wasLoaded = false
    /** Set when the room moved to another playlist entry: its position then belongs to the old file. */
    var indexChanged = false
    /** Set when this user started the file in the room: its playing is then the user's resume. */
    var startedHere = false
    /** Who moved the room to the file being opened: their first resume of it is part of its opening. */
    var startedBy: String? = null
    private var resumeForUser = false

    private var primed = false
    private var lastPosition = 0.0
    private var lastPaused = true
    private var lastAt = 0.0
    private var pauseHeldUntil = 0.0

    /** A new file is being loaded here: the next one loaded is taken as just opened, not as the user's seek. */
    fun fileLoading() {
        wasLoaded = false
        primed = false
    }

    /** Brings [player] to the room's state; returns what was done, for the feed. */
    fun follow(
        player: PlayerAdapter,
        position: Double,
        paused: Boolean,
        doSeek: Boolean,
        setBy: String?,
        me: String,
        messageAge: Double,
    ): List<SyncplayEvent> {
        if (!player.isFileLoaded) {
            wasLoaded = false
            return emptyList()
        }
        val justLoaded = !wasLoaded
        wasLoaded = true
        val global = if (paused) position else position + messageAge
        val local = player.position
        val diff = local - global
        val done = ArrayList<SyncplayEvent>()
        var target: Double? = null
        if (justLoaded) {
            // A file just opened joins the room where it is, unless the room just moved to it
            // and no one has jumped in it since.
            if ((!indexChanged || doSeek && setBy != me) && abs(diff) > SEEK_THRESHOLD) target = global
            indexChanged = false
            if (!paused) startedBy = null
        } else if (doSeek && setBy != me) {
            target = global
            done += SyncplayEvent.Seeked(global, setBy)
        } else if (settings.rewindOnDesync && !doSeek && diff > REWIND_THRESHOLD) {
            target = global
            done += SyncplayEvent.Rewound(global, setBy)
        }
        if (target == null && settings.slowOnDesync && !paused && !doSeek) {
            if (!slowed && diff > SLOWDOWN_THRESHOLD) {
                player.setSpeed(SLOWDOWN_RATE)
                slowed = true
            } else if (slowed && diff < SLOWDOWN_RESET) {
                player.setSpeed(1.0)
                slowed = false
            }
        } else if (slowed && (target != null || paused)) {
            player.setSpeed(1.0)
            slowed = false
        }
        if (paused != player.isPaused) {
            player.setPaused(paused)
            pauseHeldUntil = clock() + PAUSE_HOLD
            if (paused && target == null && !justLoaded && abs(diff) > SEEK_THRESHOLD) target = global
            // A file just opened takes the room's state, and its starter's first resume is part of its
            // opening: nobody paused or resumed it. One this user started plays on as the user's own
            // resume, which localChange reports.
            if (!justLoaded && (paused || setBy != startedBy)) done += SyncplayEvent.Paused(paused, setBy)
            else if (startedHere && paused) resumeForUser = true
            if (!justLoaded) startedBy = null
        }
        if (justLoaded) startedHere = false
        target?.let { player.seek(it) }
        remember(target ?: local, paused)
        return done
    }

    /** The user's own pause or seek since the last call, or null. */
    fun localChange(player: PlayerAdapter): LocalChange? {
        if (!player.isFileLoaded) {
            primed = false
            return null
        }
        val now = clock()
        val position = player.position
        val paused = player.isPaused
        if (!primed) {
            remember(position, paused)
            return null
        }
        if (resumeForUser) {
            resumeForUser = false
            player.setPaused(false)
            remember(position, false)
            return LocalChange(position, paused = false, seeked = false, pauseChanged = true)
        }
        val speed = if (slowed) SLOWDOWN_RATE else 1.0
        val expected = lastPosition + if (lastPaused) 0.0 else (now - lastAt) * speed
        val seeked = abs(position - expected) > SEEK_THRESHOLD && player.userSeeked
        val pauseChanged = paused != lastPaused && now >= pauseHeldUntil
        if (paused == lastPaused || pauseChanged) lastPaused = paused
        lastPosition = position
        lastAt = now
        return if (seeked || pauseChanged) LocalChange(position, lastPaused, seeked, pauseChanged) else null
    }

    /** Takes [position]/[paused] as the player's state, so the change is not seen as the user's. */
    fun remember(position: Double, paused: Boolean) {
        primed = true
        lastPosition = position
        lastPaused = paused
        lastAt = clock()
    }

    companion object {
        const val REWIND_THRESHOLD = 4.0
        const val SEEK_THRESHOLD = 1.0
        const val SLOWDOWN_THRESHOLD = 1.5
        const val SLOWDOWN_RESET = 0.1
        const val SLOWDOWN_RATE = 0.95
        private const val PAUSE_HOLD = 0.5

        /** Whether the user may unpause a paused room now, by [mode]. */
        fun mayUnpause(room: RoomState, mode: UnpauseMode): Boolean {
            // A server without readiness reports no one's state: nothing to wait for.
            if (room.users.all { it.isReady == null }) return true
            val meReady = room.me?.isReady == true
            val othersReady = room.others.all { it.isReady == true }
            return when (mode) {
                UnpauseMode.Always -> true
                UnpauseMode.IfAlreadyReady -> meReady
                UnpauseMode.IfOthersReady -> meReady || othersReady
                UnpauseMode.IfMinUsersReady -> meReady || (othersReady && room.others.isNotEmpty())
            }
        }
    }
}
