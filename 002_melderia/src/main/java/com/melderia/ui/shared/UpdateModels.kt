package com.melderia.ui.shared

import com.melderia.update.Updates
import com.melderia.update.UpdateState

/** How updates arrive on this device. */
fun updateSourceLine(updates: Updates): String = when {
    // Order matters: a store source wins even when an installer or platform is also set.
    updates.store != null -> "Updates come from ${updates.store?.name}"
    updates.installer != null -> "Installs updates from the download page (GitHub)"
    updates.platform != null -> "Finds updates on the download page (GitHub)"
    else -> "This build doesn't look for updates"
}

/** Every state reads as what is happening and what the user can do about it. */
fun updateStateLine(updates: Updates, state: UpdateState): String = when (state) {
    is UpdateState.Available -> when {
        updates.installer == null -> "Get it from the MeldeRia download page."
        updates.installer?.installsNow == true ->
            "Install it now: it downloads, then Android asks to update the app."
        else -> "Install it now, or turn on Automatic updates in Settings."
    }
    is UpdateState.Downloading -> state.progress?.let { "Downloading… " + it.percent() } ?: "Downloading…"
    is UpdateState.Ready -> when {
        updates.installer?.installsNow == true ->
            updates.installer?.pendingStep() ?: "Downloaded. Select Install to finish."
        else -> "It installs when you close MeldeRia."
    }
    is UpdateState.Installing -> state.progress?.let { "Installing… " + it.percent() } ?: when {
        updates.installer?.installsNow == true -> "Installing…"
        else -> "Installing… MeldeRia will close while it finishes."
    }
    is UpdateState.Failed -> state.message
}

/**
 * Truncates rather than rounds, so 0.999f reads "99%" and 100% shows only at exactly 1.0f; 0.456f
 * gives "45%".
 */
private fun Float.percent(): String = "${(this * 100).toInt()}%"

/** Progress as a percentage, or an ellipsis when it is unknown. */
fun updatePercentLabel(progress: Float?): String = progress?.percent() ?: "…"

/** The button's next step: a pending permission step first, otherwise install. */
fun readyButtonLabel(updates: Updates): String = when {
    // This covers no installer as well as an installer that doesn't install now.
    updates.installer?.installsNow != true -> "Restart now"
    // The permission step is checked before Install, matching the Ready text that shows
    // pendingStep() first.
    updates.installer?.pendingStep() != null -> "Allow installs"
    else -> "Install"
}
