/*
 * Invokes read once and hands back whatever it returns, including null.
 */
package com.melderia.ui.mobile

internal fun <T> readPlayerValueSecond(read: () -> T?): T? = read()
