/*
 * Coroutine context element, registered under the CoroutineExceptionHandler key, that passes each
 * uncaught coroutine failure and its throwable to Logger.e with the tag AppContainer.
 */
package com.melderia

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

internal class BackgroundExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.e("AppContainer", "Background task failed", exception)
    }
}
