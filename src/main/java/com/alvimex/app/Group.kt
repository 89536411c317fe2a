/*
 * Holds a group's id, type, title, image, and optional referer and origin.
 */
package com.alvimex.app

data class Group(
    val id: String,
    val type: Int,
    val title: String,
    val image: String?,
    val referer: String? = null,
    val origin: String? = null
)
