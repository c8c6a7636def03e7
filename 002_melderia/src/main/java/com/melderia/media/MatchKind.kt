/*
 * Defines three match kinds; their ordinal and compareTo follow declaration order.
 */
package com.melderia.media

enum class MatchKind { EXACT_FILENAME, NORMALIZED_FILENAME, PARSED_SEARCH }
