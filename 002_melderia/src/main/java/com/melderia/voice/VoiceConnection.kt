package com.melderia.voice

/** Connection state of the voice link. */
enum class VoiceConnection { OFF, CONNECTING, CONNECTED, FAILED }
