/*
 * Describes a channel server by name and URL, with optional referer and origin strings.
 */
package com.alvimex.app

data class ServidorCanal(
    val nome: String,
    val url: String,
    val referer: String? = null,
    val origin: String? = null
)
