package com.melderia.voice

/** Permission helper that always reports the microphone permission as granted. */
object AlwaysGrantedMicPermissions : MicPermissions {
    override fun granted(): Boolean = true
    /**
     * Calls onResult(true) right away, so the callback runs before request returns.
     */
    override fun request(onResult: (Boolean) -> Unit) {
        onResult(true)
    }

    override fun permanentlyDenied(): Boolean = false
    override fun openAppSettings() {
        // Nothing to open; permission is always reported as granted.
    }
}
