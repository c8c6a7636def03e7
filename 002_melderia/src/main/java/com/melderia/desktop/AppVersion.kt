package com.melderia.desktop

/** The version of this build: the newest entry of the release notes. */
const val APP_VERSION = "3.4.5"
