package com.alvimex.app

/** Item unificado: um filme, uma novela ou um canal ao vivo. */
data class Media(
    val id: Int,
    val name: String,
    val image: String?,
    val rating: String?,
    val isMovie: Boolean,
    val isNovela: Boolean = false,
    val isCanal: Boolean = false,
    val jsonData: String? = null,
    val resumeId: String? = null
)
