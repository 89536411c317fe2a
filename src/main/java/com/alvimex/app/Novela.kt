/*
 * A novela with its chapters grouped by season key.
 */
package com.alvimex.app

data class Novela(
    val id: String,
    val titulo: String,
    val capa: String,
    val temporadas: Map<String, List<Capitulo>>
)
