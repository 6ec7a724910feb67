package fr.bmartel.bboxapi.stb.android.model

/**
 * A video on demand of the TV cloud's catalogue.
 */
data class Vod(val id: String, val title: String)
