package com.alvimex.app

import com.google.gson.JsonElement

/**
 * Dados da série ("info") e os episódios ainda em JSON bruto ("episodes").
 */
data class SeriesInfoResponse(
    val info: MediaInfo?,
    val episodes: JsonElement?
)
