/*
 * Holds a start and an end as one immutable value.
 */
package com.melderia.tracking.detect

/**
 * Nothing checks that start is at most end.
 */
data class Span(val start: Double, val end: Double)
