/*
 * Models an app update's stages as a closed set of cases; every case carries its Update, so
 * callers read update without matching on the case first.
 */
package com.melderia.update

sealed interface UpdateState {
    data class Available(override val update: Update) : UpdateState
    data class Downloading(override val update: Update, val progress: Float?) : UpdateState
    data class Ready(override val update: Update) : UpdateState
    data class Installing(override val update: Update, val progress: Float?) : UpdateState
    data class Failed(override val update: Update, val message: String) : UpdateState

    val update: Update
}
