/*
 * Defines four library sort orders, each paired with a readable label.
 */
package com.melderia.ui.mobile

enum class LibrarySort(val label: String) {
    TitleAsc("Title A–Z"),
    TitleDesc("Title Z–A"),
    YearNewest("Year, newest"),
    YearOldest("Year, oldest"),
}
