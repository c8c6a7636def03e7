package com.melderia

/** Facts about the platform the app runs on. A desktop is no TV and counts as unmetered. */
object DevicePlatform {
    val onUnmeteredNetwork: Boolean = true

    fun isTv(): Boolean = false
}
