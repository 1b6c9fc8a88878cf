package com.velvonor.player.ocr

import com.velvonor.player.model.SongRequest

/** One recognised text box in image pixels; confidence runs from 0 to 1. */
data class OcrLine(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val confidence: Float = 1f,
) {
    val height: Int get() = bottom - top
}

/** The text boxes of one screenshot of the given size. */
data class OcrPage(val width: Int, val height: Int, val lines: List<OcrLine>)

/** A screenshot's pixels as ARGB values, row by row. */
class OcrPixels(val width: Int, val height: Int, val argb: IntArray)

/** A playlist read from screenshots: its name and its songs in order. */
data class RecognizedPlaylist(val name: String, val songs: List<SongRequest>)
