/*
 * Compares dotted version strings numerically, component by component, after parsing each into a
 * list of integers.
 */
package com.melderia.update

object AppVersions {

    /**
     * A leading "v" and surrounding spaces are dropped; any non-integer component, as in
     * "1.2-beta", makes the whole result null.
     */
    fun parse(version: String): List<Int>? =
        version.trim().removePrefix("v").split(".").map { it.toIntOrNull() ?: return null }

    // Missing components count as 0, so "1.2" equals "1.2.0".
    fun isNewer(candidate: String, current: String): Boolean {
        // Unparseable versions are never reported as newer.
        val latest = parse(candidate) ?: return false
        val installed = parse(current) ?: return false
        val size = maxOf(latest.size, installed.size)
        for (i in 0 until size) {
            val l = latest.getOrElse(i) { 0 }
            val c = installed.getOrElse(i) { 0 }
            // The first differing component decides, so "1.10" beats "1.9" because 10 > 9.
            if (l != c) return l > c
        }
        return false
    }
}
