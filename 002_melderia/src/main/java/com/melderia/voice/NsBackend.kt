/*
 * Five backend choices, each carrying a lowercase label string matching its name.
 */
package com.melderia.voice

enum class NsBackend(val label: String) {
    NONE("none"),
    WEBRTC("webrtc"),
    PLATFORM("platform"),
    DEEPFILTERNET("deepfilternet"),
    SPECTRAL("spectral"),
}
