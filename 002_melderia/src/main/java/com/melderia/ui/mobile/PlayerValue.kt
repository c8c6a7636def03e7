package com.melderia.ui.mobile

/** A value paired with the callback that refreshes it. */
internal class PlayerValue<T>(val value: T, val refresh: () -> Unit)
