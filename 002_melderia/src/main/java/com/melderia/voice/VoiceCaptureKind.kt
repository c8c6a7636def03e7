package com.melderia.voice

/** How the client captures the microphone.
 *  - [OPEN]: the microphone streams continuously.
 *  - [PUSH_TO_TALK]: audio is sent only while the mic is held.
 *  - [NONE]: no capture path is available.
 */
enum class VoiceCaptureKind { OPEN, PUSH_TO_TALK, NONE }
