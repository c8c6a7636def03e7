package com.melderia.relay

/** Outcome of the preload decision. */
enum class PreloadGate {
    /**
     * Returned only when the toggle, playlist and current-item checks all pass.
     */
    ALLOWED,
    DISABLED_BY_SETTING, // the matching Wi-Fi/Mobile toggle is off
    YIELD_TO_PLAYBACK,   // controller busy or current item not safely cached
}
