package com.melderia.local

/**
 * Picks the access model for a build.
 */
object StorageAccessPolicy {
    /**
     * Only a build that declares all-files access scans directly. Any other build has the user
     * pick folders.
     */
    fun forBuild(declaresAllFilesAccess: Boolean): StorageAccess =
        if (declaresAllFilesAccess) StorageAccess.AllFiles else StorageAccess.FolderPicker

    /** The message for a device without a folder picker. */
    const val NO_DOCUMENTS_UI: String =
        "This device has no folder picker. FTP, SMB, web links and Syncplay still work."

    /** The button/explanation wording: what tapping the affordance actually does. */
    fun actionLabel(access: StorageAccess): String = when (access) {
        // Each label says what tapping does under that model, so it must match the access flow.
        StorageAccess.AllFiles -> "Scan USB and internal storage"
        StorageAccess.FolderPicker -> "Choose a folder or USB drive"
    }
}
