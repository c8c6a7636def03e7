package com.melderia.voice

/**
 * Which echo-cancellation implementation is currently active.
 */
enum class AecBackend(val label: String) {
    /**
     * Each label is the lowercase identifier of its backend.
     */
    NONE("none"),
    WEBRTC("webrtc"),
    PLATFORM("platform"),
}
