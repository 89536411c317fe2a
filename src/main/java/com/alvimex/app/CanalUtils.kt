/*
 * Builds one channel list from the two catalogs bundled in assets and supplies the display text
 * for each channel. The app catalog is read first, so its channels come before the regional ones.
 * Each file is parsed on its own, so a missing or malformed file drops only its own entries.
 */
package com.alvimex.app

import android.content.Context

private val U_ESC = Regex("""\\u([0-9a-fA-F]{4})""")

// Decodifica sequências literais \uXXXX.
fun String.fixUnicode(): String = U_ESC.replace(this) { m ->
    m.groupValues[1].toInt(16).toChar().toString()
}

/**
 * Tries nome first, then slug, then the literal "Canal", and decodes escapes in whichever is used.
 */
fun Canal.displayName(): String = (nome ?: slug ?: "Canal").fixUnicode()

// Carrega os canais dos dois catálogos em assets, numa única lista.
fun loadCanais(ctx: Context): List<Canal> {
    val listaFinal = mutableListOf<Canal>()
    val gson = com.google.gson.Gson()

    try {
        val json = ctx.assets.open("canais_app.json").bufferedReader().use { it.readText() }
        val seguros: List<Canal>? = gson.fromJson(json, object : com.google.gson.reflect.TypeToken<List<Canal>>() {}.type)
        listaFinal.addAll(seguros ?: emptyList())
    } catch (e: Exception) {}

    try {
        val json = ctx.assets.open("canais_moobitv_master.json").bufferedReader().use { it.readText() }
        val regionais: List<MoobiChannel> = gson.fromJson(json, object : com.google.gson.reflect.TypeToken<List<MoobiChannel>>() {}.type) ?: emptyList()

        // Regional entries without an m3u8 URL are dropped, and each remaining entry gets one
        // server named "Direto".
        val canais = regionais.filter { !it.m3u8.isNullOrBlank() }.map { 
            val url = it.m3u8 ?: ""
            Canal(it.slug, it.name, it.logo,
                listOf(ServidorCanal("Direto", url, null, null)))
        }
        listaFinal.addAll(canais)
    } catch (e: Exception) {}

    return listaFinal
}
