package com.melderia

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Queues security prompts so that concurrent callers with the same [Pending.key] share one
 * on-screen question and one answer.
 */
class SecurityPrompts {

    class Pending internal constructor(
        val key: String,
        val question: SecurityQuestion,
        /** Whether a cancellation is remembered for [key]. */
        internal val rememberCancel: Boolean,
    ) {
        internal val answer = CompletableDeferred<SecurityAnswer>()
        /**
         * Callers currently awaiting this prompt; only changed under the lock.
         */
        internal var waiting = 0
    }

    private val lock = Any()
    private val queue = ArrayList<Pending>()
    private val remembered = HashMap<String, SecurityAnswer>()

    private val _current = MutableStateFlow<Pending?>(null)
    val current: StateFlow<Pending?> = _current.asStateFlow()

    fun remembered(key: String): SecurityAnswer? = synchronized(lock) { remembered[key] }

    /**
     * Suspends until the user answers [question], or one already queued for [key]. A remembered
     * answer for [key] is returned at once; a remembered cancellation only when [reuseCancel].
     */
    suspend fun ask(
        key: String,
        question: SecurityQuestion,
        rememberCancel: Boolean = false,
        reuseCancel: Boolean = true,
    ): SecurityAnswer {
        val pending: Pending = synchronized(lock) {
            val decided = remembered[key]
            // A remembered CONFIRM always skips the prompt. A remembered CANCEL skips it only when
            // reuseCancel.
            if (decided != null && (decided != SecurityAnswer.CANCEL || reuseCancel)) {
                // Already answered: return the remembered answer without prompting.
                return decided
            }
            // A joining caller keeps the first caller's question and rememberCancel; its own are
            // ignored.
            val existing = queue.firstOrNull { it.key == key }
            val pending = existing ?: Pending(key, question, rememberCancel).also {
                queue.add(it)
                // current always shows the queue head, so a prompt queued behind another stays
                // hidden until earlier ones are answered.
                publish()
            }
            // Counted, not just joined: if every waiter is cancelled before the user answers, the
            // prompt is removed from the queue too.
            pending.waiting++
            pending
        }
        return try {
            pending.answer.await()
        } finally {
            synchronized(lock) {
                pending.waiting--
                if (pending.waiting == 0 && !pending.answer.isCompleted && queue.remove(pending)) {
                    publish()
                }
            }
        }
    }

    /** Answers [pending] and removes it from the queue. */
    fun answer(pending: Pending, answer: SecurityAnswer) {
        synchronized(lock) {
            // Only the first answer counts. Later answers, or an answer after every waiter left,
            // are ignored.
            if (!queue.remove(pending)) return
            when (answer) {
                SecurityAnswer.CANCEL -> {
                    if (pending.rememberCancel) remembered[pending.key] = SecurityAnswer.CANCEL
                }
                // NEVER_ASK is stored as CONFIRM, so later asks for this key return CONFIRM.
                SecurityAnswer.CONFIRM, SecurityAnswer.NEVER_ASK ->
                    remembered[pending.key] = SecurityAnswer.CONFIRM
            }
            publish()
        }
        // Completed after the remembered answer is stored, so a resumed waiter that asks again
        // finds it.
        pending.answer.complete(answer)
    }

    private fun publish() {
        _current.value = queue.firstOrNull()
    }
}
