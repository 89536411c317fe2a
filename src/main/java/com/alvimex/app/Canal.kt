/*
 * Gson model of a channel; the id and slug keys both fill slug, the nome and name keys both fill
 * nome, and every field has a default.
 */
package com.alvimex.app

import com.google.gson.annotations.SerializedName

data class Canal(
    @SerializedName(value = "id", alternate = ["slug"]) val slug: String? = null,
    @SerializedName(value = "nome", alternate = ["name"]) val nome: String? = null,
    val logo: String? = null,
    val servidores: List<ServidorCanal> = emptyList()
)
