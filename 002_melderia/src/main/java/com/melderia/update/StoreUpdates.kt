/*
 * Describes a store-managed install; the defaults neither check nor update.
 */
package com.melderia.update

interface StoreUpdates {

    val name: String

    val pageUrl: String?

    val command: String? get() = null

    suspend fun check(): Boolean? = null

    fun update(): Boolean = false
}
