/*
 * Wraps a UriHandler as a one-argument function that passes its String to openUri, recording that
 * method's name and signature.
 */
package com.melderia.ui.mobile

import androidx.compose.ui.platform.UriHandler
import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenUriReference(receiver: Any) : FunctionReferenceImpl(1, receiver, UriHandler::class.java, "openUri", "openUri(Ljava/lang/String;)V", 0), Function1<String, Unit> { // yrmi-classfile
  override fun invoke(uri: String) {
    (receiver as UriHandler).openUri(uri)
  }
}
