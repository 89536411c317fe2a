package com.alvimex.app

/** Canal ao vivo: nome, logo, URL m3u8 e slug. */
data class MoobiChannel(
    val name: String? = null,
    val logo: String? = null,
    val m3u8: String? = null,
    val slug: String? = null
)
