package com.melderia.data

/**
 * How the local mic is gated.
 */
enum class VoiceTalkMode {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes any ordinal-based
     * comparison.
     */
    OPEN_MIC,
    PUSH_TO_TALK,
    TOGGLE,
}
