@file:JvmName("ProgressStoreKt")

package com.alvimex.app

/**
 * Persisted in ResumeItem.type, so changing these values misreads saved entries.
 */
const val TYPE_MOVIE = 0
const val TYPE_SERIES = 1
const val TYPE_NOVELA = 2
const val TYPE_CANAL = 3

/** Headers Referer/Origin de la API de novelas. */
val NOVELA_HEADERS = hashMapOf(
    "Referer" to "https://novela-api.example/",
    "Origin" to "https://novela-api.example"
)
