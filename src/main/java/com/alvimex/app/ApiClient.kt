/*
 * Fetches catalogue data from a player_api.php endpoint and builds direct stream URLs, with USER
 * and PASS carried in the query string or path. Each fetch enqueues a call on the shared OkHttp
 * client and parses the body with Gson on the OkHttp thread. It then posts its callback to the
 * main looper, and posts nothing once the returned Call is cancelled. `getCategories` repeats the
 * `get` helper's logic inline, while the other fetches use `get`. Top-level extensions reshape
 * parsed responses: grouping episodes by season and picking a backdrop URL.
 */
package com.alvimex.app

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object ApiClient {
    /**
     * Being a getter, this reads the system property on every use, so a changed property affects
     * only later requests; without it the default host is used.
     */
    private val BASE_URL get() = System.getProperty("alvimex.api.url", "http://iptv.example:80")
    private const val USER = "YOUR_USERNAME"
    private const val PASS = "YOUR_PASSWORD"

    private val main = Handler(Looper.getMainLooper())
    private val gson = Gson()

    /**
     * Every request carries a desktop browser User-Agent header.
     */
    private fun buildRequest(url: String): Request =
        Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
            .build()

    /**
     * Connect and read each time out after 30 seconds; internal visibility lets other code in the
     * module share this client.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Reified T lets the TypeToken capture the full generic type, e.g. `List<VodItem>`. Callers
     * keep the returned Call to cancel it, which suppresses both callbacks.
     */
    private inline fun <reified T> get(url: String, crossinline onOk: (T) -> Unit, crossinline onFail: (String) -> Unit): Call {
        val type = object : TypeToken<T>() {}.type
        val call = client.newCall(buildRequest(url))
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!call.isCanceled()) main.post { onFail("Sem conexão com o servidor") }
            }
            override fun onResponse(call: Call, response: Response) {
                // `use` closes the response on every path, including the early return after
                // cancellation.
                response.use { r ->
                    if (call.isCanceled()) return
                    if (!r.isSuccessful) { main.post { onFail("Erro no servidor: ${r.code}") }; return }
                    // A parse exception, missing body or JSON null all produce null, which is
                    // reported as "Resposta inválida".
                    val data: T? = runCatching { gson.fromJson<T>(r.body?.string(), type) }.getOrNull()
                    // If `onOk` throws on the main thread, its message goes to `onFail`, so a
                    // caller can receive both callbacks.
                    main.post { try { if (data == null) onFail("Resposta inválida") else onOk(data) } catch (e: Exception) { onFail(e.message ?: "Erro") } }
                }
            }
        })
        return call
    }

    fun getCategories(isMovie: Boolean, onSuccess: (List<Category>) -> Unit, onError: (String) -> Unit): Call {
        // Picks the VOD or the series category list.
        val action = if (isMovie) "get_vod_categories" else "get_series_categories"
        val url = "$BASE_URL/player_api.php?username=$USER&password=$PASS&action=$action"
        val type = object : TypeToken<List<Category>>() {}.type
        val call = client.newCall(buildRequest(url))
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!call.isCanceled()) main.post { onError("Sem conexão com o servidor") }
            }
            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    if (call.isCanceled()) return
                    if (!r.isSuccessful) { main.post { onError("Erro no servidor: ${r.code}") }; return }
                    val data: List<Category>? = runCatching { gson.fromJson<List<Category>>(r.body?.string(), type) }.getOrNull()
                    main.post { try { if (data == null) onError("Resposta inválida") else onSuccess(data) } catch (e: Exception) { onError(e.message ?: "Erro") } }
                }
            }
        })
        return call
    }

    fun getMovies(categoryId: String? = null, onSuccess: (List<VodItem>) -> Unit, onError: (String) -> Unit): Call {
        // A null id drops the filter; "12" appends `&category_id=12`.
        val cat = categoryId?.let { "&category_id=$it" } ?: ""
        return get<List<VodItem>>(
            "$BASE_URL/player_api.php?username=$USER&password=$PASS&action=get_vod_streams$cat",
            onSuccess, onError
        )
    }

    /**
     * T is inferred from `onSuccess`'s parameter type.
     */
    fun getMovieInfo(streamId: Int, onSuccess: (VodInfoResponse) -> Unit, onError: (String) -> Unit): Call =
        get(
            "$BASE_URL/player_api.php?username=$USER&password=$PASS&action=get_vod_info&vod_id=$streamId",
            onSuccess, onError
        )

    fun getSeries(categoryId: String? = null, onSuccess: (List<SeriesItem>) -> Unit, onError: (String) -> Unit): Call {
        val cat = categoryId?.let { "&category_id=$it" } ?: ""
        return get<List<SeriesItem>>(
            "$BASE_URL/player_api.php?username=$USER&password=$PASS&action=get_series$cat",
            onSuccess, onError
        )
    }

    fun getSeriesInfo(seriesId: Int, onSuccess: (SeriesInfoResponse) -> Unit, onError: (String) -> Unit): Call =
        get(
            "$BASE_URL/player_api.php?username=$USER&password=$PASS&action=get_series_info&series_id=$seriesId",
            onSuccess, onError
        )

    /**
     * No request is made; e.g. stream 42 with ext "mp4" yields `$BASE_URL/movie/USER/PASS/42.mp4`.
     */
    fun getMovieUrl(streamId: Int, ext: String): String =
        "$BASE_URL/movie/$USER/$PASS/$streamId.$ext"

    fun getEpisodeUrl(episodeId: String, ext: String): String =
        "$BASE_URL/series/$USER/$PASS/$episodeId.$ext"
}

/**
 * Returns an empty map when `episodes` is null or not a JSON object. Non-numeric keys become
 * season 0, so two such keys collapse into one entry and the later one wins. Seasons iterate in
 * ascending order, and each list is sorted by `episode_num`.
 */
fun SeriesInfoResponse.episodesBySeason(): Map<Int, List<EpisodeItem>> {
    val obj = episodes?.takeIf { it.isJsonObject }?.asJsonObject ?: return emptyMap()
    val listType = object : TypeToken<List<EpisodeItem>>() {}.type
    return obj.entrySet()
        .map { (k, v) -> (k.toIntOrNull() ?: 0) to Gson().fromJson<List<EpisodeItem>>(v, listType).sortedBy { it.episode_num } }
        .sortedBy { it.first }
        .toMap()
}

/**
 * Null or whitespace-only strings both become null.
 */
fun String?.ifFilled(): String? = this?.takeIf { it.isNotBlank() }

/**
 * Accepts a string or an array, taking the array's first element only if it is primitive; a blank
 * result becomes null.
 */
fun MediaInfo.backdropUrl(): String? = backdrop_path?.let { el ->
    when {
        el.isJsonArray -> el.asJsonArray.firstOrNull()?.takeIf { it.isJsonPrimitive }?.asString
        el.isJsonPrimitive -> el.asString
        else -> null
    }
}.ifFilled()
