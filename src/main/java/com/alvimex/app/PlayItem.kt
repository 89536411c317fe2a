package com.alvimex.app

/** Uma entrada na playlist do player: URL, título e capa. */
data class PlayItem(val url: String, val name: String, val image: String?)
