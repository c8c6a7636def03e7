package com.melderia.local

/**
 * [completeRelay] : mappe l'URL de lecture vers l'URL à utiliser pour l'aperçu.
 * Null tant que rien ne l'initialise → l'URL de lecture est utilisée telle quelle.
 */
object SeekLocals {
    /**
     * previewTarget reads this on every call, so setting it later affects the previews that
     * follow.
     */
    var completeRelay: ((String) -> String)? = null
}
