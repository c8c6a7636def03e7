package com.melderia.data

/** Voice noise processing: none, the standard suppressor, or the AI model. Stored by name. */
enum class VoiceNoiseMode { OFF, STANDARD, AI }
