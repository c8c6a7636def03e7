package com.melderia.player

/** How far the player overrides a subtitle's own styling (mpv `sub-ass-override`). */
enum class SubtitleStyleOverride { OFF, SCALE, FORCE, STRIP }
