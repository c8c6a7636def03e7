/*
 * Turns the navigator's back operation into a no-argument callback bound to it.
 */
package com.melderia.ui.mobile

import com.melderia.ui.nav.Navigator

internal fun backAction(navigator: Navigator): () -> Unit = navigator::back
