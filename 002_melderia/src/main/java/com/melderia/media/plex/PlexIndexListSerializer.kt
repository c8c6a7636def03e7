/*
 * Lets the "Index" JSON value be a single object or an array, and decodes both the same way.
 */
package com.melderia.media.plex

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonTransformingSerializer

internal object PlexIndexListSerializer :
    JsonTransformingSerializer<List<PlexIndex>>(ListSerializer(PlexIndex.serializer())) {
    override fun transformDeserialize(element: JsonElement): JsonElement {
        // An object {"id":"a"} becomes [{"id":"a"}] and decodes to a one-element list, while
        // arrays pass through unchanged.
        return if (element is JsonArray) element else JsonArray(listOf(element))
    }
}
