package com.melderia

/** The kind of device the app runs on; this build runs on [DESKTOP]. */
enum class DeviceKind {
    PHONE, TABLET, TV, DESKTOP;

    /** Large screens get wider tiles. */
    fun isLarge(): Boolean = this != PHONE
}
