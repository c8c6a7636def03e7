package com.melderia.ui.mobile

private class IndexedItemPlaceholder(
    val items: List<Any>
) : (Int) -> Any? {
    // Every row has a null content type.
    override fun invoke(index: Int): Any? {
        // Read only for its bounds check, so a bad index still throws.
        items[index]
        return null
    }
}
