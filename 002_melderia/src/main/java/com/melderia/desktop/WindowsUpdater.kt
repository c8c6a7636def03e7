package com.melderia.desktop

import com.melderia.update.Update
import com.melderia.update.UpdateFailedException
import com.melderia.update.UpdateInstaller
import java.io.File

/**
 * Silent in-place update on Windows.
 *
 * @param launcher the app launcher executable.
 */
class WindowsUpdater(
    private val launcher: File,
    private val args: List<String>,
) : UpdateInstaller {
    // One download artifact: setup .exe preferred, packaged .msi fallback.
    private var packageFile: File? = null
    private var version: String? = null
    private var exeSetup = false

    override suspend fun download(update: Update, progress: (Float?) -> Unit) {
        // Prefer the setup .exe when the update publishes one with its checksum.
        val setupUrl = update.setupUrl
        val setupSha = update.setupSha256
        // Both URL and checksum must be non-blank; a setup URL without a checksum falls back to
        // the regular download.
        val hasSetup = !setupUrl.isNullOrBlank() && !setupSha.isNullOrBlank()
        // A direct setup .exe download URL is also run as a setup, not as an MSI.
        exeSetup = hasSetup ||
            update.downloadUrl.substringAfterLast('/').substringBefore('?').endsWith(".exe", ignoreCase = true)
        val target = if (hasSetup) {
            // The non-null assertion holds because hasSetup already rejected a null or blank setup
            // URL.
            update.copy(downloadUrl = setupUrl!!, sha256 = setupSha)
        } else {
            update
        }
        // A direct .exe download URL also gets the -setup.exe suffix.
        val ext = if (exeSetup) "-setup.exe" else ".msi"
        val dest = File(System.getProperty("java.io.tmpdir"), "MeldeRia-${update.version}$ext")
        // packageFile is set only after a verified download; if it throws, the previous value
        // stays.
        packageFile = downloadVerified(target, dest, progress)
        version = update.version
    }

    override fun installAfterExit(relaunch: Boolean) {
        val installer = packageFile ?: throw UpdateFailedException("launch", "the downloaded installer is missing")
        // Process IDs are captured now, before exit, so the detached script can wait for exactly
        // these processes.
        runDetachedPowerShell(if (exeSetup) exeScript(installer, appProcessIds(launcher), relaunch) else msiScript(installer, appProcessIds(launcher), relaunch))
    }

    /**
     * Setup path: waits for the app to exit, runs the setup .exe silently into the resolved install
     * directory, then records the outcome or relaunches.
     */
    internal fun exeScript(
        exe: File,
        pids: List<Long>,
        relaunch: Boolean,
        home: String = System.getProperty("user.home").orEmpty(),
        env: (String) -> String? = System::getenv,
    ): String {
        val sb = StringBuilder()
        val literalDir = resolveWindowsInstallDir(launcher, home = home, env = env)
        // Relaunch the current launcher only when its directory passes the install-dir check;
        // otherwise start the executable inside the resolved install directory.
        val relaunchLauncher = if (isSafeWindowsInstallDir(launcher.parentDirOf(), home, env)) {
            launcher
        } else {
            File(literalDir, "MeldeRia.exe")
        }
        // Setup arguments joined into a single Windows command line.
        val setupArgs = windowsCommandLine(listOf("--silent", "--dir", literalDir.path))
        // The status file is the outcome channel: a stale one is removed before launching.
        val status = updateStatusFile().path
        sb.append(psWaitForAppExit(pids))
        sb.append("Unblock-File -LiteralPath ").append(psQuoted(exe.path)).append(" -ErrorAction SilentlyContinue; ")
        sb.append("Remove-Item -LiteralPath ").append(psQuoted(status)).append(" -Force -ErrorAction SilentlyContinue; ")
        sb.append(psStartWait(exe.path, psQuoted(setupArgs), literalDir.path))
        // Codes -2/-3 mean the setup could not be launched; 0/3010 => success.
        // On failure, a detail written by the setup into the status file is kept as the visible detail.
        sb.append("if (\$code -in -2, -3) { \$stage = 'launch' } else { \$stage = 'install' }; ")
        sb.append("\$ok = \$code -in 0, 3010; ")
        sb.append("if (-not \$ok -and (Test-Path -LiteralPath ").append(psQuoted(status)).append(")) { ")
        // Appending '' turns a missing or unreadable file into an empty string so Trim() never
        // runs on null.
        sb.append("\$fromSetup = ((Get-Content -LiteralPath ").append(psQuoted(status)).append(" -Encoding UTF8 -Raw -ErrorAction SilentlyContinue) + '').Trim(); ")
        sb.append("if (\$fromSetup) { \$detail = \$fromSetup } ")
        sb.append("}; ")
        sb.append("if (-not \$ok -and -not \$detail) { \$detail = \"exit code \$code\" }; ")
        // The installer is deleted whatever the outcome, so a retry needs a fresh download.
        sb.append("Remove-Item -LiteralPath ").append(psQuoted(exe.path)).append(" -ErrorAction SilentlyContinue; ")
        sb.append(
            if (relaunch) {
                psRelaunch(relaunchLauncher, args, version = version.orEmpty())
            } else {
                psWriteOutcome(version.orEmpty())
            },
        )
        return sb.toString()
    }

    /**
     * Fallback path: the packaged .msi through msiexec. On failure the last non-empty line of the
     * msiexec log becomes the failure detail.
     */
    internal fun msiScript(msi: File, pids: List<Long>, relaunch: Boolean): String {
        val sb = StringBuilder()
        sb.append(psWaitForAppExit(pids))
        sb.append("Unblock-File -LiteralPath ").append(psQuoted(msi.path)).append(" -ErrorAction SilentlyContinue; ")
        sb.append("\$log = Join-Path \$env:TEMP 'MeldeRia-msiexec.log'; ")
        // A stale log from an earlier run would otherwise supply a misleading failure line.
        sb.append("Remove-Item -LiteralPath \$log -Force -ErrorAction SilentlyContinue; ")
        // /le logs only errors, so the final non-empty line is normally the failing message; 3010
        // is success with a pending reboot, suppressed by /norestart.
        sb.append(psStartWait("msiexec.exe", "('/i \"' + ${psQuoted(msi.path)} + '\" /passive /norestart /le \"' + \$log + '\"')"))
        // Codes -2/-3 mean msiexec could not be launched; 0/3010 => success.
        sb.append("if (\$code -in -2, -3) { \$stage = 'launch' } else { \$stage = 'install' }; ")
        sb.append("\$ok = \$code -in 0, 3010; ")
        // Describe the last non-empty msiexec diagnostic without exposing the whole log.
        sb.append(
            "if (-not \$ok -and -not \$detail -and (Test-Path -LiteralPath \$log)) { " +
                "\$line = @(Get-Content -LiteralPath \$log -ErrorAction SilentlyContinue | Where-Object { \$_.Trim() }) | Select-Object -Last 1; " +
                "if (\$line) { \$detail = ([string]\$line).Trim() } " +
                "}; ",
        )
        sb.append("if (-not \$ok -and -not \$detail) { \$detail = \"exit code \$code\" }; ")
        sb.append("Remove-Item -LiteralPath ").append(psQuoted(msi.path)).append(" -ErrorAction SilentlyContinue; ")
        sb.append(
            if (relaunch) psRelaunch(launcher, args, version = version.orEmpty())
            else psWriteOutcome(version.orEmpty()),
        )
        return sb.toString()
    }

    internal fun script(msi: File, pids: List<Long>, relaunch: Boolean): String =
        msiScript(msi, pids, relaunch)
}
