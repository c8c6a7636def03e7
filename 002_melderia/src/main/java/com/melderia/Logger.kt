package com.melderia

import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * The app's log: each line goes to stderr and into a ring buffer of logcat-style lines
 * (`HH:mm:ss.SSS L/Tag: message`) that the debug panel and the debug report read.
 */
object Logger {
    private const val MAX_LINES = 2000
    private val time = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
    private val buffer = ArrayDeque<String>()

    fun i(tag: String, msg: String) = add('I', tag, msg, null)

    fun w(tag: String, msg: String, t: Throwable? = null) = add('W', tag, msg, t)

    fun e(tag: String, msg: String, t: Throwable? = null) = add('E', tag, msg, t)

    /** The buffered lines, oldest first. */
    fun lines(): List<String> = synchronized(buffer) { buffer.toList() }

    private fun add(level: Char, tag: String, msg: String, t: Throwable?) {
        val line = buildString {
            append(LocalTime.now().format(time)).append(' ').append(level).append('/').append(tag).append(": ").append(msg)
            if (t != null) append(" (").append(t).append(')')
        }
        synchronized(buffer) {
            buffer.addLast(line)
            while (buffer.size > MAX_LINES) buffer.removeFirst()
        }
        System.err.println(line)
    }
}
