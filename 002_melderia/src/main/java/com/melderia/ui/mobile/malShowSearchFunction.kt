/*
 * Forwards to the model's search and returns whatever that call returns.
 */
package com.melderia.ui.mobile

import com.melderia.ui.shared.MalSearchModel

internal fun malShowSearchFunction(model: MalSearchModel) = model.search()
