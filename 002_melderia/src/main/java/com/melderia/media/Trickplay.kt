package com.melderia.media

/** A server's seek-preview sheets: [count] frames [intervalMs] apart, [columns]×[rows] tiles a sheet. */
data class TrickplaySet(
    val intervalMs: Int,
    val columns: Int,
    val rows: Int,
    val count: Int,
    val thumbWidth: Int,
    val thumbHeight: Int,
)

/** One frame's place: the sheet number and the tile's pixel rectangle in it. */
data class TrickplayTile(val sheet: Int, val x: Int, val y: Int, val width: Int, val height: Int)
