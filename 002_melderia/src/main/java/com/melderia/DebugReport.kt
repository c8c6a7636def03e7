package com.melderia

import com.melderia.media.Redact
import com.melderia.update.redactUpdateText
import java.io.File
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The debug report: the player's debug facts and engine log (while debug mode is on) and the app's
 * whole log, as a text file in Download/MeldeRia (under the home folder). Every line goes through
 * [Redact.tokens] and [redactUpdateText], so links lose their queries, keys and tokens. Gives the
 * file's path, or null when it couldn't be written.
 */
internal suspend fun writeDebugReport(container: AppContainer): String? = withContext(Dispatchers.IO) {
    val now = LocalDateTime.now()
    val info = container.player.debugInfo.value
    val lines = buildList {
        add("MeldeRia ${container.appVersion} debug report, $now")
        add("System: ${System.getProperty("os.name")} ${System.getProperty("os.version")}, Java ${System.getProperty("java.version")}")
        if (info != null) {
            add("")
            add("== Player ==")
            info.facts.forEach { (name, value) -> add("$name: $value") }
            add("")
            add("== Player log (${info.logSource}) ==")
            addAll(info.log)
        }
        add("")
        add("== App log ==")
        addAll(Logger.lines())
    }
    val dir = File(System.getProperty("user.home"), "Download/MeldeRia")
    val file = File(dir, "MeldeRia-debug-" + now.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".txt")
    try {
        dir.mkdirs()
        file.writeText(lines.joinToString("\n", postfix = "\n") { redactUpdateText(Redact.tokens(it)) })
        Logger.i("DebugReport", "Saved ${file.path}")
        file.path
    } catch (e: IOException) {
        Logger.w("DebugReport", "Couldn't save the debug report", e)
        null
    }
}
