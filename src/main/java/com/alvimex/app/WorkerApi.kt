package com.alvimex.app

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Worker que devolve o link (url, referer, origin) de um canal sem servidores próprios. */
object WorkerApi {
    private val WORKER_URL get() = System.getProperty("alvimex.worker.url", "https://canais-worker.example")

    /** O servidor do canal, ou null em qualquer falha (rede, status, JSON). */
    suspend fun getCanalLink(context: Context, id: String): ServidorCanal? = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url("$WORKER_URL/canal/$id").build()
            ApiClient.client.newCall(req).execute().use { r ->
                if (r.isSuccessful) Gson().fromJson(r.body?.string(), ServidorCanal::class.java) else null
            }
        }.getOrNull()
    }
}
