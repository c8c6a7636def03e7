/*
 * Pairs a name with its raw byte content.
 */
package com.melderia.network

data class NamedBytes(val name: String, val bytes: ByteArray)
