package com.melderia.local

/** One child row of a `children` cursor, before classification. */
data class SafEntry(
    val id: String,
    val name: String,
    val mime: String?,
    val size: Long = 0L,
    val modified: Long = 0L,
)
