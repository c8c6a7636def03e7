package com.melderia.voice

/** The local join/leave/mic feedback cues ([VoiceEngine.playSound]). */
enum class VoiceSound { JOIN, LEAVE, MIC_ON, MIC_OFF }
