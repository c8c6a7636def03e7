/*
 * Function object that passes the details state and true to setPeopleDetails on each invoke.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState

internal class ShowPeopleDetailsAction(private val detailsState: MutableState<Boolean>) : () -> Unit { override fun invoke() = setPeopleDetails(detailsState, true) }
