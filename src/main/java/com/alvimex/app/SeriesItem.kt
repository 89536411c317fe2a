/*
 * Holds one series entry: numeric id, name, and optional cover and rating.
 */
package com.alvimex.app

data class SeriesItem(
    val series_id: Int,
    val name: String,
    val cover: String?,
    val rating: String? = null)
