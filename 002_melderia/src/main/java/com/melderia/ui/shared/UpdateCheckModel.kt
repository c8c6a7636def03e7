/*
 * Runs update checks on the given scope and holds, as Compose state, whether one is running and
 * its last result.
 */
package com.melderia.ui.shared

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melderia.update.UpdateCheck
import com.melderia.update.Updates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Update check state: whether a check is running and its last result */
class UpdateCheckModel(
    private val updates: Updates,
    private val scope: CoroutineScope
) {
    var checking by mutableStateOf(false)
        private set

    var result by mutableStateOf<UpdateCheck?>(null)
        private set

    fun check() {
        if (checking) return
        checking = true
        scope.launch {
            result = try {
                updates.checkNow()
            } finally {
                // Cleared in finally, so a check that throws still allows a new one, and result
                // keeps its previous value.
                checking = false
            }
        }
    }
}
