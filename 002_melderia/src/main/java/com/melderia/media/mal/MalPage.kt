/*
 * Holds a serializable list of MalNode entries, which stays empty when the input has no data
 * field.
 */
package com.melderia.media.mal

import kotlinx.serialization.Serializable

@Serializable
internal data class MalPage(val data: List<MalNode> = emptyList())
