/*
 * Outcome of an update check: up to date, an update found, a store-managed install, or a failure
 * message.
 */
package com.melderia.update

sealed interface UpdateCheck {
    data object UpToDate : UpdateCheck

    data class Found(val update: Update) : UpdateCheck

    /**
     * The nullable flag mirrors the result type of StoreUpdates.check.
     */
    data class InStore(val store: StoreUpdates, val available: Boolean?) : UpdateCheck

    data class Failed(val message: String) : UpdateCheck
}
