/*
 * Holds one chapter's title, URL and slug as an immutable value.
 */
package com.alvimex.app

data class Capitulo(
    val titulo: String,
    val url: String,
    val slug: String
)
