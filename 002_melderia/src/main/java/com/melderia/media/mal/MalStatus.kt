package com.melderia.media.mal

// ─── List statuses: API value and display label ───

enum class MalStatus(val api: String, val label: String) {
    /**
     * api holds the lowercase snake_case wire string; label is display text only.
     */
    WATCHING("watching", "Watching"),
    COMPLETED("completed", "Completed"),
    ON_HOLD("on_hold", "On hold"),
    DROPPED("dropped", "Dropped"),
    PLAN_TO_WATCH("plan_to_watch", "Plan to watch");
}
