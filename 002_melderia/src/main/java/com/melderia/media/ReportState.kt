package com.melderia.media

/** Состояния воспроизведения для [PlaybackReport]. */
enum class ReportState { STARTED, PLAYING, PAUSED, STOPPED }
