/*
 * Describes one stream entry: id, name, optional icon, rating and container extension.
 */
package com.alvimex.app

/**
 * Leaving out container_extension gives "mp4", while passing null explicitly keeps null.
 */
data class VodItem(
    val stream_id: Int,
    val name: String,
    val stream_icon: String?,
    val rating: String? = null,
    val container_extension: String? = "mp4"
)
