/*
 * Result of validating a location: either a location or a reason.
 */
package com.melderia.network

sealed interface NetworkDraft {
    data class Ok(val location: NetworkLocation) : NetworkDraft
    data class Invalid(val reason: String) : NetworkDraft
}
