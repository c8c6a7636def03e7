/*
 * Selects how transmission is triggered; DiscordAudioConfig defaults to VOICE_ACTIVITY.
 */
package com.melderia.voice

enum class DiscordAudioMode { VOICE_ACTIVITY, PUSH_TO_TALK }
