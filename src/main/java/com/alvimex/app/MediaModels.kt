package com.alvimex.app

import com.google.gson.JsonObject

// Conversores/helpers da interface, a partir do schema bruto.

fun VodItem.toMedia(): Media = Media(
    id = stream_id, name = name, image = stream_icon, rating = rating, isMovie = true
)

fun SeriesItem.toMedia(): Media = Media(
    id = series_id, name = name, image = cover, rating = rating, isMovie = false
)

/** JsonObject de info do episódio, ou null. */
private fun EpisodeItem.obj(): JsonObject? = info?.takeIf { it.isJsonObject }?.asJsonObject

/**
 * Objects, arrays and JSON null yield null instead of throwing.
 */
private fun JsonObject.str(k: String): String? =
    get(k)?.takeIf { it.isJsonPrimitive }?.asString.ifFilled()

/** Thumbnail do episódio (info.movie_image). */
fun EpisodeItem.thumb(): String? = obj()?.str("movie_image")

/** Sinopse do episódio (info.plot). */
fun EpisodeItem.plot(): String? = obj()?.str("plot")

/** Duração do episódio ("X min"), derivada de info.duration_secs (ou info.duration). */
fun EpisodeItem.duration(): String? {
    // Seconds take precedence and are floored to whole minutes, so 5430 gives "90 min". Zero,
    // negative or non-numeric values fall back to the raw duration text.
    obj()?.str("duration_secs")?.toIntOrNull()?.takeIf { it > 0 }
        ?.let { return "${it / 60} min" }
    return obj()?.str("duration")
}

/**
 * Título pra exibir o episódio. Quando o título contém um código como
 * "S01E02" / "S01 E02", mostramos simplesmente "Episódio N".
 * Nos demais casos vira "N. Nome".
 */
fun EpisodeItem.displayTitle(): String {
    // Case-insensitive and matched anywhere in the title, so "Pilot S01E02" also becomes just
    // "Episódio N".
    val isJustCode = title.contains(Regex("(?i)\\bs\\d+\\s*e\\d+\\b"))
    return if (isJustCode) "Episódio $episode_num" else "$episode_num. $title"
}

/** Linha de metadados: ano • gênero • nota (só o que estiver preenchido). */
fun MediaInfo?.infoLine(): String = listOfNotNull(
    this?.releasedate.ifFilled()?.take(4),
    this?.genre.ifFilled(),
    this?.rating.ifFilled()?.let { "\u2605 $it" }
).joinToString("  \u2022  ")
