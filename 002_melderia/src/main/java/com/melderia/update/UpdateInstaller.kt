package com.melderia.update

/**
 * Platform-specific mechanics for fetching and installing an update.
 */
interface UpdateInstaller {
    /**
     * Download [update] and report fractional progress (0f..1f, or null while
     * indeterminate).
     */
    suspend fun download(update: Update, progress: (Float?) -> Unit)

    /**
     * Move from "downloaded" to "installing" without downloading again.
     *
     * By default progress turns indeterminate and the install is handed off to
     * [installAfterExit] with a relaunch.
     */
    suspend fun install(progress: (Float?) -> Unit) {
        // Progress turns indeterminate first, because this default has no measurable steps before
        // the app exits.
        progress(null)
        // Passing true asks for a relaunch after the install, matching installsNow being false.
        installAfterExit(true)
    }

    /**
     * True when the install runs right away rather than after the app exits.
     */
    val installsNow: Boolean get() = false

    /**
     * An install step still waiting to be opened, or null when nothing is pending.
     */
    fun pendingStep(): String? = null

    /** Open the step reported by [pendingStep]; does nothing by default. */
    fun openPendingStep() {}

    /**
     * Hand control to whatever finishes the install once the app exits. If
     * [relaunch] is true the app should come back up once the install completes.
     */
    fun installAfterExit(relaunch: Boolean)
}
