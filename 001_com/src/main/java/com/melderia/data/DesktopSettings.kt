package com.melderia.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okio.Path.Companion.toOkioPath
import java.io.File
import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

/**
 * Desktop [SettingsStore]: a DataStore preferences file (settings.preferences_pb) under [dir],
 * which defaults to [DesktopPaths.configDir].
 * [makeSettingsPrivate] keeps the dir and file owner-only on POSIX hosts.
 */
internal fun desktopSettingsStore(
    dir: File = DesktopPaths.configDir(),
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
): SettingsStore {
    val file = File(dir, "settings.preferences_pb")
    // On first run the file doesn't exist yet, so only the 0700 dir guards it until the first
    // write, after which PrivateFileDataStore tightens the file itself.
    makeSettingsPrivate(dir, file)
    val ds = PreferenceDataStoreFactory.createWithPath(scope = scope) { file.toOkioPath() }
    return SettingsStore(PrivateFileDataStore(ds) { makeSettingsPrivate(dir, file) }, false)
}

/** DataStore writes a new file and renames it over the old one, so each write is tightened again. */
private class PrivateFileDataStore(
    private val ds: DataStore<Preferences>,
    private val tighten: () -> Unit,
) : DataStore<Preferences> by ds {
    override suspend fun updateData(transform: suspend (t: Preferences) -> Preferences): Preferences =
        ds.updateData(transform).also { tighten() }
}

/**
 * Swallows IOException and UnsupportedOperationException, so a permissions failure never blocks
 * opening the store.
 */
internal fun makeSettingsPrivate(dir: File, file: File) {
    val posix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix")
    if (!posix) { dir.mkdirs(); return } // non-POSIX: just make sure the dir exists
    val dirPath = dir.toPath()
    try {
        if (!Files.isDirectory(dirPath)) {
            // Create any missing parents first, then the dir itself with owner-only permissions.
            dirPath.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            try {
                Files.createDirectory(dirPath, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
            } catch (e: FileAlreadyExistsException) {
                // Already there; the setPosixFilePermissions below still tightens it.
            }
        }
        // Re-assert 0700 in case the dir pre-existed with wider permissions.
        Files.setPosixFilePermissions(dirPath, PosixFilePermissions.fromString("rwx------"))
        // Tighten the settings file only once it exists.
        if (file.isFile) Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"))
    } catch (_: IOException) {
        // Fallback leaves permissions as they were; mkdirs only makes sure the dir exists for
        // DataStore.
        dir.mkdirs()
    } catch (_: UnsupportedOperationException) {
        dir.mkdirs()
    }
}
