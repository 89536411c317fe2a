package com.alvimex.app

import com.google.gson.JsonElement

/**
 * Um episódio dentro de uma Série.
 */
data class EpisodeItem(
    val id: String,
    val episode_num: Int,
    val title: String,
    val season: Int = 0,
    val container_extension: String? = "mp4",
    val info: JsonElement? = null
)
