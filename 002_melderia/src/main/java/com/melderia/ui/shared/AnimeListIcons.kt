package com.melderia.ui.shared

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Placeholder marks for the two anime-list services (the services' own logos are not shipped):
 * a solid square for MyAnimeList and a solid circle for AniList. Icons tint them.
 */
object AnimeListIcons {
    val myAnimeList: ImageVector = mark("MyAnimeList") {
        moveTo(4f, 4f); lineTo(20f, 4f); lineTo(20f, 20f); lineTo(4f, 20f); close()
    }
    val aniList: ImageVector = mark("AniList") {
        moveTo(12f, 3f); arcTo(9f, 9f, 0f, true, true, 11.99f, 3f); close()
    }

    private fun mark(name: String, shape: androidx.compose.ui.graphics.vector.PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(Color.Black), pathBuilder = shape).build()
}
