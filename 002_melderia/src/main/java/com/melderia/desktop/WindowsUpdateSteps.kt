package com.melderia.desktop

import com.melderia.data.DesktopPaths
import com.melderia.update.UpdateFailedException
import java.io.File
import java.io.IOException
import java.util.Base64

/** Where a Windows install leaves its outcome for the next start: removed after a good install, else the failure's `key=value` lines. */
internal fun updateStatusFile(): File = File(DesktopPaths.cacheDir(), "update-status.txt")

/** This process and any other running copy of [launcher]: an install waits for all of them to end. */
internal fun appProcessIds(launcher: File): List<Long> {
    val others = ProcessHandle.allProcesses()
        .filter { p -> p.info().command().map { File(it).absoluteFile == launcher.absoluteFile }.orElse(false) }
        .map { it.pid() }.toList()
    return (listOf(ProcessHandle.current().pid()) + others).distinct()
}

/** Starts [script] in a hidden PowerShell that goes on after this process has ended. */
internal fun runDetachedPowerShell(script: String) {
    val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
    try {
        ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden", "-EncodedCommand", encoded)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    } catch (e: IOException) {
        throw UpdateFailedException("launch", e.message)
    }
}

internal fun File.parentDirOf(): File = absoluteFile.parentFile ?: absoluteFile

/**
 * The folder to install into: the launcher's own when [isSafeWindowsInstallDir] allows it, else the
 * per-user one, %LOCALAPPDATA%\Programs\MeldeRia.
 */
internal fun resolveWindowsInstallDir(launcher: File, home: String, env: (String) -> String?): File {
    val own = launcher.parentDirOf()
    if (isSafeWindowsInstallDir(own, home, env)) return own
    return File(File(localAppData(home, env), "Programs"), "MeldeRia")
}

/**
 * Whether [dir] is a MeldeRia folder right inside a place installs go (Program Files, or
 * %LOCALAPPDATA% and its Programs), so a setup run into it can't spread over a folder such as
 * Downloads that holds other files.
 */
internal fun isSafeWindowsInstallDir(dir: File, home: String, env: (String) -> String?): Boolean {
    if (!dir.name.equals("MeldeRia", ignoreCase = true)) return false
    val parent = dir.absoluteFile.parentFile?.path ?: return false
    val local = localAppData(home, env)
    val roots = listOfNotNull(env("ProgramFiles"), env("ProgramFiles(x86)"), local, "$local\\Programs")
    return roots.any { it.isNotBlank() && File(it).absoluteFile.path.trimEnd('\\', '/').equals(parent.trimEnd('\\', '/'), ignoreCase = true) }
}

private fun localAppData(home: String, env: (String) -> String?): String =
    env("LOCALAPPDATA")?.takeIf { it.isNotBlank() } ?: "$home\\AppData\\Local"

/** [args] as one Windows command line, quoted the way programs split it back (CommandLineToArgvW). */
internal fun windowsCommandLine(args: List<String>): String = args.joinToString(" ") { arg ->
    if (arg.isNotEmpty() && arg.none { it == ' ' || it == '\t' || it == '"' }) return@joinToString arg
    buildString {
        append('"')
        var slashes = 0
        for (c in arg) {
            if (c == '\\') {
                slashes++
                continue
            }
            // Backslashes before a quote are doubled and the quote escaped; elsewhere they stay as they are.
            repeat(if (c == '"') slashes * 2 + 1 else slashes) { append('\\') }
            append(c)
            slashes = 0
        }
        repeat(slashes * 2) { append('\\') }
        append('"')
    }
}

/** [s] as a PowerShell single-quoted string; every kind of single quote inside is doubled. */
internal fun psQuoted(s: String): String = "'" + s.replace(Regex("['\u2018\u2019\u201A\u201B]")) { it.value + it.value } + "'"

/** Waits until every process in [pids] has ended. */
internal fun psWaitForAppExit(pids: List<Long>): String =
    "foreach (\$id in @(${pids.joinToString(",")})) { Wait-Process -Id \$id -ErrorAction SilentlyContinue }; "

/**
 * Runs [exe] with the arguments PowerShell expression [argsExpr] and waits: `$code` is its exit
 * code, -2 when it couldn't start (`$detail` says why) and -3 when no exit code came back.
 */
internal fun psStartWait(exe: String, argsExpr: String, workDir: String? = null): String {
    val inDir = workDir?.let { " -WorkingDirectory ${psQuoted(it)}" }.orEmpty()
    val makeDir = workDir?.let { "[void][IO.Directory]::CreateDirectory(${psQuoted(it)}); " }.orEmpty()
    return "\$detail = ''; \$code = -3; " + makeDir +
        "try { \$p = Start-Process -FilePath ${psQuoted(exe)} -ArgumentList $argsExpr$inDir -Wait -PassThru -ErrorAction Stop; " +
        "if (\$p -and \$null -ne \$p.ExitCode) { \$code = \$p.ExitCode } } " +
        "catch { \$code = -2; \$detail = \$_.Exception.Message }; "
}

/** Leaves the outcome for the next start: the status file goes after a good install, else it holds the failure. */
internal fun psWriteOutcome(version: String): String {
    val status = updateStatusFile()
    return "if (\$ok) { Remove-Item -LiteralPath ${psQuoted(status.path)} -Force -ErrorAction SilentlyContinue } else { " +
        "[void][IO.Directory]::CreateDirectory(${psQuoted(status.parentDirOf().path)}); " +
        "Set-Content -LiteralPath ${psQuoted(status.path)} -Encoding UTF8 -Value @(${psQuoted("version=$version")}, " +
        "('stage=' + \$stage), ('exit=' + \$code), ('detail=' + ((\$detail + '') -replace '[\\r\\n]+', ' '))) }; "
}

/** [psWriteOutcome], then starts MeldeRia again through [launcher] with [args]. */
internal fun psRelaunch(launcher: File, args: List<String>, version: String): String =
    psWriteOutcome(version) + "Start-Process -FilePath ${psQuoted(launcher.path)}" +
        (if (args.isEmpty()) "" else " -ArgumentList ${psQuoted(windowsCommandLine(args))}") + "; "
