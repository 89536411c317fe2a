package com.alvimex.app

import com.google.gson.JsonElement

/** Sinopse/ficha de um filme ou série. */
data class MediaInfo(
    val movie_image: String?, val cover_big: String?, val cover: String?,
    val backdrop_path: JsonElement?,
    val plot: String?, val genre: String?, val releasedate: String?, val rating: String?
)
