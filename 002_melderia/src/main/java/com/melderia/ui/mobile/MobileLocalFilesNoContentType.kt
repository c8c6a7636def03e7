package com.melderia.ui.mobile

// Folder rows carry no content type.
object MobileLocalFilesNoContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument and returns null, even for a null item.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
