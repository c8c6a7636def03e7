/*
 * Wraps a local match index so it can be passed wherever a name-to-match function is expected.
 */
package com.melderia.sync

import com.melderia.local.LocalMatcher

// Function reference to [LocalMatcher.Index.find].
internal class IndexFinder(private val index: LocalMatcher.Index) : (String) -> LocalMatcher.Match? {
    override fun invoke(fileName: String): LocalMatcher.Match? = index.find(fileName)
}
