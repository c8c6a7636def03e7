package com.melderia.ui.mobile

/** A labelled folder to measure, with the scan that measures it. */
data class StorageScan(val label: String, val run: () -> Unit)
