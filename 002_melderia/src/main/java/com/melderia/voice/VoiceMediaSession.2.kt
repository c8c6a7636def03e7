package com.melderia.voice

import kotlin.math.sqrt

fun frameIsNearSilence(frame: ShortArray): Boolean {
    if (frame.isEmpty()) return true
    var sum = 0.0
    for (s in frame) sum += s.toDouble() * s
    // An RMS of 80 on the int16 scale is about -52 dBFS. An empty frame counts as silent.
    return sqrt(sum / frame.size) < 80.0
}

/**
 * True when a non-speech, near-silent frame may be dropped: only outside Discord capture and
 * only while noise suppression is enabled.
 */
fun shouldDropGatedSilence(
    discordCapture: Boolean,
    noiseSuppressionEnabled: Boolean,
    speech: Boolean,
    frame: ShortArray,
): Boolean =
    !discordCapture &&
        noiseSuppressionEnabled &&
        !speech &&
        frameIsNearSilence(frame)

/** Sender id parsed from a "c<senderId>" participant id, or null for other ids. */
fun participantSenderId(participantId: String): Long? {
    if (!participantId.startsWith('c')) return null
    // "c42" gives 42, while "c", "cx" and "C42" give null.
    return participantId.drop(1).toLongOrNull()
}

/** Participant id ("c<senderId>") for a sender id. */
fun senderParticipantId(senderId: Long): String = "c$senderId"
