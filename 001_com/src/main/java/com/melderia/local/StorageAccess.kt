package com.melderia.local

/**
 * How local files can be reached on an Android (TV) build.
 */
enum class StorageAccess {
    /** Scan storage directly. */
    AllFiles,

    /** Android's document picker. */
    FolderPicker,
}
