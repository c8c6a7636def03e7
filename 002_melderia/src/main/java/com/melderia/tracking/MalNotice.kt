package com.melderia.tracking

/** A tracking status line; questions stay on screen longer than plain notices. */
data class MalNotice(
    val text: String,
    val undo: (() -> Unit)? = null,
    /** A pick list of candidate matches — tapping a row binds to that match.
     *  Same must-answer status as [confirm]. */
    val pick: Boolean = false,
    /** A yes/no question that must be answered rather than an error that times out. */
    val confirm: (() -> Unit)? = null,
    val at: Long = System.nanoTime()
) {
    val question get() = confirm != null || pick
    /**
     * An undo alone does not make a question, so undo notices still vanish after two seconds.
     */
    val showMillis get() = if (question) 30_000L else 2_000L
}
