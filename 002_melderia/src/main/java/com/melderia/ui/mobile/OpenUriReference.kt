/*
 * Adapts the Compose URI handler into a callback taking a URI string.
 */
package com.melderia.ui.mobile

import androidx.compose.ui.platform.UriHandler

private class OpenUriReference(
    private val handler: UriHandler,
) : (String) -> Unit {
    override fun invoke(uri: String) {
        handler.openUri(uri)
    }
}
