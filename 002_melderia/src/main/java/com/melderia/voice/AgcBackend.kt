package com.melderia.voice

/**
 * Which automatic-gain-control backend is active.
 *
 * - [NONE]: AGC disabled.
 */
enum class AgcBackend(val label: String) {
    NONE("none"),
    /**
     * Each label is the lowercase form of the constant name.
     */
    WEBRTC("webrtc"),
    PLATFORM("platform"),
}
