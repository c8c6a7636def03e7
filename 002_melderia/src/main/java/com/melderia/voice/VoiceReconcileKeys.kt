package com.melderia.voice

import com.melderia.data.VoiceTalkMode

/**
 * The settings that decide who participates in voice and how, captured as
 * one comparable snapshot.
 */
internal data class VoiceReconcileKeys(
    val voiceChat: Boolean,
    val talkMode: VoiceTalkMode,
    val hintShown: Boolean,
    val autoJoin: Boolean,
    val waitToJoinEmptyRoom: Boolean
)
