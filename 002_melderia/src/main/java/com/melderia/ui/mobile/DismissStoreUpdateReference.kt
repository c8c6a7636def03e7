/*
 * Wraps an Updates instance as a no-argument function that calls its dismissStoreUpdate, recording
 * that method's name and signature.
 */
package com.melderia.ui.mobile

import com.melderia.update.Updates
import kotlin.jvm.internal.FunctionReferenceImpl

private class DismissStoreUpdateReference(receiver: Any) : FunctionReferenceImpl(0, receiver, Updates::class.java, "dismissStoreUpdate", "dismissStoreUpdate()V", 0), Function0<Any?> { // yrmi-classfile
  override fun invoke() {
    (receiver as Updates).dismissStoreUpdate()
  }
}
