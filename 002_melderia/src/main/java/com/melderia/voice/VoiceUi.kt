/*
 * Turns a VoiceUiState into what the voice controls show: one banner line, the mic button's state,
 * label and description, and speaking indicators. Each function only reads the state or settings
 * passed in, so calls can come in any order. Speaking checks match participant ids against
 * speakingIds.
 */
package com.melderia.voice

import com.melderia.data.AppSettings
import com.melderia.data.VoicePeerPrefs
import com.melderia.data.VoiceTalkMode
import com.melderia.syncplay.VoicePeer

/** Human status line for the voice UI, or null when nothing should be shown. */
fun voiceBanner(ui: VoiceUiState): String? {
    // Server-side blocks are checked before showUi, so a client that enabled voice learns why even
    // when the voice UI is hidden. A blank server message falls back to the default text.
    if (ui.voiceDisabledOnServer && ui.enabledByClient) {
        return ui.voiceDisabledMessage?.takeIf { it.isNotBlank() }
            ?: "voice disabled on this server"
    }
    if (ui.serverLacksVoice && ui.enabledByClient) {
        return "This server doesn't support voice chat " +
            "(needs YarmiplayServerTV 2.1+ / Noire with voice on the Syncplay port)"
    }
    // From here on the first matching case wins, so connection problems outrank mic and audio
    // status.
    if (!ui.showUi) return null
    if (ui.connection == VoiceConnection.CONNECTING) return "Connecting voice…"
    if (ui.connection == VoiceConnection.FAILED) {
        return ui.statusLine ?: "Voice couldn't connect"
    }
    if (ui.connection == VoiceConnection.OFF) return ui.statusLine
    if (ui.listenOnly) return "No microphone available — listening only"
    // Only a muted open mic reports muting here; the other modes rely on micLive below.
    if (ui.talkMode == VoiceTalkMode.OPEN_MIC && ui.selfMuted) {
        return ui.statusLine ?: "Mic muted"
    }
    if (ui.receivingNames.isNotEmpty()) {
        return "Receiving audio from ${ui.receivingNames.joinToString(", ")}"
    }
    if (ui.micLive) return "Mic live"
    if (ui.talkMode == VoiceTalkMode.TOGGLE) return ui.statusLine ?: "Mic off — press Mic to talk"
    if (ui.talkMode == VoiceTalkMode.PUSH_TO_TALK || ui.capture == VoiceCaptureKind.PUSH_TO_TALK) {
        return ui.statusLine ?: "Hold to talk"
    }
    // If a peer entry carries our own participant id, the banner says it is waiting for audio. Any
    // AI fallback notice replaces either text.
    if (ui.connection == VoiceConnection.CONNECTED) {
        val selfId = ui.participantId
        val selfPeer = ui.peers.any { it.participantId == selfId }
        if (selfPeer) return ui.aiFallbackNotice ?: "Voice connected — waiting for their audio"
    }
    return if (ui.connection == VoiceConnection.CONNECTED) {
        ui.aiFallbackNotice ?: "Voice connected"
    } else {
        ui.aiFallbackNotice ?: ui.statusLine
    }
}

fun VoiceUiState.micControlLive(): Boolean =
    showMicButton && when (talkMode) {
        VoiceTalkMode.OPEN_MIC -> !selfMuted && connection == VoiceConnection.CONNECTED
        VoiceTalkMode.TOGGLE, VoiceTalkMode.PUSH_TO_TALK -> micLive
    }

fun VoiceUiState.micControlLabel(): String = when {
    talkMode == VoiceTalkMode.OPEN_MIC && selfMuted -> "Mic muted"
    micControlLive() -> "Mic on"
    else -> "Mic off"
}

fun VoiceUiState.micControlDescription(showKeyboardShortcut: Boolean): String {
    // The text names the action a tap performs, so only a live mic offers muting.
    val state = when {
        talkMode == VoiceTalkMode.OPEN_MIC && selfMuted -> "Unmute mic"
        micControlLive() -> "Mute mic"
        else -> "Unmute mic"
    }
    return if (showKeyboardShortcut) "$state (Ctrl+M)" else "$state — tap to toggle"
}

fun VoiceUiState.voiceMembershipDescription(): String =
    if (voiceMembershipIsLeave) "Leave voice" else "Join voice"

fun readyControlDescription(ready: Boolean): String =
    if (ready) "Ready (click to unready)" else "Not ready (click to ready)"

/** Whether the peer with [username] is currently speaking. */
fun VoiceUiState.isSpeaking(username: String): Boolean {
    // Uses the first peer with that username; an unknown user yields false.
    val pid = peers.firstOrNull { it.username == username }?.participantId ?: return false
    return speakingIds.contains(pid)
}

fun VoiceUiState.peerSpeaking(participantId: String?): Boolean =
    participantId != null && speakingIds.contains(participantId)

/** Per-user playback prefs, falling back to defaults when none are stored. */
fun AppSettings.peerPrefs(username: String): VoicePeerPrefs =
    voicePeerPrefs[username] ?: VoicePeerPrefs()

fun VoiceUiState.selfPeerId(): String? = participantId

/** Steps the volume by a quarter, snapped to quarters and clamped to 0..2. */
fun steppedVoiceVolume(current: Float, up: Boolean): Float {
    val step = 0.25f
    val next = if (up) current + step else current - step
    // Truncation snaps down: 0.9 stepped up is 1.15, times 4 is 4.6, which becomes 4, giving 1.0.
    // Stepping down from 0 gives -1, clamped to 0.
    return (next * 4f).toInt().coerceIn(0, 8) / 4f
}

fun VoicePeer.displaySpeaking(ui: VoiceUiState): Boolean = participantId in ui.speakingIds
