/*
 * Saved playback point for one group, with pos, dur and ts for recency ordering.
 */
package com.alvimex.app

data class ResumeItem(
  val groupId: String,
  val type: Int,            // TYPE_MOVIE / TYPE_SERIES / TYPE_NOVELA / TYPE_CANAL
  val groupTitle: String,
  val image: String?,
  val url: String,
  val name: String,
  val pos: Long,
  val dur: Long,
  val ts: Long
)
