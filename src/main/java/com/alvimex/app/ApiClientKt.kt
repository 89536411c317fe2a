@file:JvmName("ApiClientKt")

package com.alvimex.app

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

fun SeriesInfoResponse.episodesBySeason(): Map<Int, List<EpisodeItem>> {
    val obj = episodes?.takeIf { it.isJsonObject }?.asJsonObject ?: return emptyMap()
    val listType = object : TypeToken<List<EpisodeItem>>() {}.type
    return obj.entrySet()
        .map { (k, v) -> (k.toIntOrNull() ?: 0) to Gson().fromJson<List<EpisodeItem>>(v, listType).sortedBy { it.episode_num } }
        .sortedBy { it.first }
        .toMap()
}

fun String?.ifFilled(): String? = this?.takeIf { it.isNotBlank() }

fun MediaInfo.backdropUrl(): String? = backdrop_path?.let { el ->
    when {
        el.isJsonArray -> el.asJsonArray.firstOrNull()?.takeIf { it.isJsonPrimitive }?.asString
        el.isJsonPrimitive -> el.asString
        else -> null
    }
}.ifFilled()
