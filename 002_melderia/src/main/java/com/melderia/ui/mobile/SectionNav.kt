package com.melderia.ui.mobile

/** How the app's top-level sections are switched between in the current layout. */
enum class SectionNav { BAR, RAIL, SIDEBAR }
