/*
 * Holds one immutable snapshot of the voice-chat UI state. Its defaults describe voice as
 * unavailable, disconnected and listen-only. The computed getters below turn the stored flags into
 * what the screen should show.
 */
package com.melderia.voice

import com.melderia.data.VoiceTalkMode
import com.melderia.syncplay.VoiceDescriptor
import com.melderia.syncplay.VoicePeer

data class VoiceUiState(
    val available: Boolean = false,
    val enabledByClient: Boolean = true,
    val serverLacksVoice: Boolean = false,
    val voiceDisabledOnServer: Boolean = false,
    val voiceDisabledMessage: String? = null,
    val connection: VoiceConnection = VoiceConnection.OFF,
    val selfMuted: Boolean = false,
    val talking: Boolean = false,
    val talkLatched: Boolean = false,
    /** Вид захвата микрофона; `NONE` — только прослушивание. */
    val capture: VoiceCaptureKind = VoiceCaptureKind.NONE,
    val talkMode: VoiceTalkMode = VoiceTalkMode.OPEN_MIC,
    val participantId: String? = null,
    val peers: List<VoicePeer> = emptyList(),
    val speakingIds: Set<String> = emptySet(),
    val receivingNames: List<String> = emptyList(),
    val descriptor: VoiceDescriptor? = null,
    val statusLine: String? = null,
    val aiFallbackNotice: String? = null,
    val showMicHint: Boolean = false,
    val remoteKeyLabel: String = "",
    val permanentlyDenied: Boolean = false,
    val waitingForOthers: Boolean = false,
) {
    /**
     * Most of the visibility getters build on this, so voice must be both available and enabled by
     * the client before those controls appear.
     */
    val showUi: Boolean get() = available && enabledByClient
    val listenOnly: Boolean get() = showUi && capture == VoiceCaptureKind.NONE
    /**
     * CONNECTING counts as in voice, so the membership button already offers leaving while the
     * connection is still being set up.
     */
    val inVoice: Boolean
        get() = connection == VoiceConnection.CONNECTED || connection == VoiceConnection.CONNECTING
    /**
     * Unlike inVoice, this needs a finished connection: CONNECTING with a capture kind other than
     * NONE still gives false.
     */
    val showMicButton: Boolean get() = showUi && !listenOnly && connection == VoiceConnection.CONNECTED
    val showVoiceMembershipButton: Boolean get() = showUi
    val voiceMembershipIsLeave: Boolean get() = inVoice
    /**
     * talking alone is not enough, because with capture NONE the mic never shows as live.
     */
    val micLive: Boolean get() = showUi && !listenOnly && talking
}
