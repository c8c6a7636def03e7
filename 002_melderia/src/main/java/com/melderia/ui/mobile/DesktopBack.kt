package com.melderia.ui.mobile

/**
 * Registry of back targets.
 *
 * Entries are kept in a stack (most recently registered last) so a later registration shadows
 * the ones below it; [dispatch] invokes the top-most enabled entry. Each entry carries an
 * `enabled` flag so a disabled entry relinquishes the gesture to whatever is underneath instead
 * of swallowing it.
 */
object DesktopBack {

    /** One registered back target. */
    class Entry(
        var enabled: Boolean,
        /** The lambda invoked when this entry claims the back gesture. */
        var onBack: () -> Unit,
    )

    /**
     * Guarded by its own monitor. Entry uses identity equality, so remove drops that exact
     * instance.
     */
    private val entries = ArrayList<Entry>()

    /**
     * Invokes the top-most enabled entry's [Entry.onBack], if any. Returns whether an entry
     * claimed the gesture.
     */
    fun dispatch(): Boolean {
        /**
         * Only the lookup holds the lock. onBack runs after release, so it can add or remove
         * entries without blocking other threads.
         */
        val target = synchronized(entries) { entries.lastOrNull { it.enabled } }
            ?: return false
        target.onBack()
        return true
    }

    /** Registers [entry] on top of the stack. Pair every call with exactly one [remove]. */
    internal fun add(entry: Entry): Boolean = synchronized(entries) { entries.add(entry) }

    /** Unregisters [entry] (paired with [add]). */
    internal fun remove(entry: Entry): Boolean = synchronized(entries) { entries.remove(entry) }
}
