/*
 * Bundles room reconcile state and reconcile keys into one Pair.
 */
package com.melderia.voice

private class ReconcilePairer {
    fun pair(roomState: RoomVoiceReconcileState, keys: VoiceReconcileKeys) = roomState to keys
}
