package com.melderia.local

/** Sous-dossier d'un dossier local. */
data class LocalSubfolder(val name: String, val path: String, val videos: Int)
