/*
 * Pairs optional info with optional movie data; either may be null.
 */
package com.alvimex.app

data class VodInfoResponse(
    val info: MediaInfo?,
    val movie_data: VodItem?)
