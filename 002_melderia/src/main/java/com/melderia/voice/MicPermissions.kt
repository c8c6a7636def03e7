package com.melderia.voice

/**
 * Thin seam over Android's `RECORD_AUDIO` runtime permission, so callers decide whether
 * to request it without depending on any `Activity`/`Context`/`ActivityResultLauncher`.
 */
interface MicPermissions {

    /** True when `RECORD_AUDIO` is already granted. */
    fun granted(): Boolean

    /**
     * Ask the user for `RECORD_AUDIO`. [onResult] fires with the user's answer.
     */
    fun request(onResult: (granted: Boolean) -> Unit)

    /**
     * Whether the user has permanently denied the permission, so the UI should offer an
     * "open settings" affordance instead of prompting again.
     */
    fun permanentlyDenied(): Boolean

    /** Open the system app-settings page so a permanently-denied user can re-grant. */
    fun openAppSettings()
}
