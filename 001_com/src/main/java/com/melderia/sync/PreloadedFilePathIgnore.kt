/*
 * Ignores its string and long arguments and always returns null.
 */
package com.melderia.sync

internal val PreloadedFilePathIgnore: (String, Long) -> Nothing? = { _, _ -> null }
