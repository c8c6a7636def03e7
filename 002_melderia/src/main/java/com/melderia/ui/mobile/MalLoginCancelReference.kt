/*
 * Wraps cancelling the login model as a plain no-argument callback.
 */
package com.melderia.ui.mobile

import com.melderia.ui.shared.MalLoginModel

internal class MalLoginCancelReference(
    private val model: MalLoginModel,
) : () -> Unit {
    override fun invoke() = model.cancel()
}
