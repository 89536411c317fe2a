/*
 * Stores playback resume points and per-group play queues as Gson JSON in two private
 * SharedPreferences files, both keyed by group id. save, get and all read and write resume
 * entries, while saveQueue and queue handle the matching queue. remove clears both files for one
 * group. Entries that fail to parse are skipped or read as null instead of throwing.
 */
package com.alvimex.app

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ProgressStore {
    private val gson = Gson()
    private fun resumePrefs(c: Context) = c.applicationContext.getSharedPreferences("resume_v2", Context.MODE_PRIVATE)
    private fun queuePrefs(c: Context) = c.applicationContext.getSharedPreferences("queues_v2", Context.MODE_PRIVATE)

    /**
     * Values that are not strings or fail to parse are dropped inside runCatching. The rest are
     * filtered to the requested type and sorted newest ts first.
     */
    fun all(c: Context, type: Int): List<ResumeItem> = resumePrefs(c).all.values
        .mapNotNull { runCatching { gson.fromJson(it as String, ResumeItem::class.java) }.getOrNull() }
        .filter { it.type == type }
        .sortedByDescending { it.ts }

    fun get(c: Context, groupId: String): ResumeItem? =
        resumePrefs(c).getString(groupId, null)?.let { runCatching { gson.fromJson(it, ResumeItem::class.java) }.getOrNull() }

    /**
     * Overwrites any earlier entry with the same groupId. apply commits the edit asynchronously.
     */
    fun save(c: Context, x: ResumeItem) {
        resumePrefs(c).edit().putString(x.groupId, gson.toJson(x)).apply()
    }

    fun remove(c: Context, groupId: String) {
        resumePrefs(c).edit().remove(groupId).apply()
        queuePrefs(c).edit().remove(groupId).apply()
    }

    fun saveQueue(c: Context, groupId: String, items: List<PlayItem>) {
        queuePrefs(c).edit().putString(groupId, gson.toJson(items)).apply()
    }

    /**
     * A missing key and unparseable JSON both give an empty list.
     */
    fun queue(c: Context, groupId: String): List<PlayItem> =
        queuePrefs(c).getString(groupId, null)
            ?.let { runCatching { gson.fromJson<List<PlayItem>>(it, object : TypeToken<List<PlayItem>>() {}.type) }.getOrNull() }
            ?: emptyList()
}

/**
 * Type codes stored in ResumeItem.type and matched by ProgressStore.all.
 */
const val TYPE_MOVIE = 0
const val TYPE_SERIES = 1
const val TYPE_NOVELA = 2
const val TYPE_CANAL = 3

/** Headers Referer/Origin da API de novelas. */
val NOVELA_HEADERS = hashMapOf(
    "Referer" to "https://novela-api.example/",
    "Origin" to "https://novela-api.example"
)
