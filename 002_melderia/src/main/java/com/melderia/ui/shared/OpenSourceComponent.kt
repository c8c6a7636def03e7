package com.melderia.ui.shared

/** A third-party library and the license it ships under. */
data class OpenSourceComponent(val name: String, val license: String, val url: String)
