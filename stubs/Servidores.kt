// Replacement servers for the outside HTTP services the app calls, started inside the JVM by the tests
// and by AppLauncher: PanelStub stands in for the IPTV panel (ApiClient), WorkerStub for the
// channel-link worker (WorkerApi). Written from the app's callers; every answer is computed from
// stubs/catalogo.json or from the request's path. Not the real services.
package com.alvimex.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/** One request as a stub saw it. */
data class Pedido(val path: String, val query: String?, val headers: Map<String, String>)

class Resposta(val status: Int, val type: String, val body: ByteArray)

fun texto(status: Int, msg: String) = Resposta(status, "text/plain; charset=utf-8", msg.toByteArray())
fun json(e: JsonElement) = Resposta(200, "application/json", e.toString().toByteArray())

/** An HTTP server on 127.0.0.1 (a free port) that keeps every request it answers. */
abstract class StubServer {
    val pedidos = CopyOnWriteArrayList<Pedido>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port get() = server.address.port
    val url get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { ex ->
            val uri = ex.requestURI
            val body = ex.requestBody.readBytes()
            pedidos += Pedido(uri.path, uri.rawQuery, ex.requestHeaders.mapValues { it.value.joinToString(",") })
            val r = runCatching { responder(uri.path, params(uri.rawQuery), body) }.getOrElse { texto(500, "$it") }
            ex.responseHeaders.add("Content-Type", r.type)
            ex.sendResponseHeaders(r.status, if (r.body.isEmpty()) -1 else r.body.size.toLong())
            ex.responseBody.use { it.write(r.body) }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    abstract fun responder(path: String, q: Map<String, String>, body: ByteArray): Resposta

    fun stop() = server.stop(0)

    private fun params(raw: String?) = raw.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
}

private fun catalogo() = JsonParser.parseString(File("stubs/catalogo.json").readText()).asJsonObject
private fun JsonElement.objs() = asJsonArray.map { it.asJsonObject }

/**
 * The IPTV panel: player_api.php actions, the movie and episode streams it names, and any other
 * stream or image path (the channel, novela and image links of the app's data reach it as an HTTP
 * proxy). Streams are silent MP3; `.m3u8` and `.txt` paths are HLS playlists of MP3 segments; `.jpg`
 * and `.png` paths are a small PNG of one colour.
 */
class PanelStub : StubServer() {
    private val c = catalogo()
    /** While set, every answer has this status (a test's way to make the panel fail). */
    @Volatile var falha: Int? = null
    /** While true, the API answers with a body that is not JSON. */
    @Volatile var invalido = false

    override fun responder(path: String, q: Map<String, String>, body: ByteArray): Resposta {
        falha?.let { return texto(it, "falha") }
        return when {
            path == "/player_api.php" -> api(q)
            path.startsWith("/movie/") || path.startsWith("/series/") -> fluxo(path)
            path.endsWith(".jpg") || path.endsWith(".png") -> imagem(path)
            path.endsWith(".m3u8") || path.endsWith(".txt") -> playlist(path)
            else -> Resposta(200, "audio/mpeg", mp3(if (path.endsWith(".mp3")) SEGMENTO else PADRAO))
        }
    }

    private fun autorizado(user: String?, pass: String?) =
        user == c["username"].asString && pass == c["password"].asString

    private fun api(q: Map<String, String>): Resposta {
        if (!autorizado(q["username"], q["password"])) return texto(401, "usuário ou senha inválidos")
        if (invalido) return Resposta(200, "application/json", "<html>manutenção</html>".toByteArray())
        val r: JsonElement? = when (q["action"]) {
            "get_vod_categories" -> c["vod_categories"]
            "get_series_categories" -> c["series_categories"]
            "get_vod_streams" -> lista("movies", q["category_id"])
            "get_series" -> lista("series", q["category_id"])
            "get_vod_info" -> achar("movies", "stream_id", q["vod_id"])?.let { m ->
                JsonObject().apply { add("info", m["info"]); add("movie_data", sem(m)) }
            }
            "get_series_info" -> achar("series", "series_id", q["series_id"])?.let { s ->
                JsonObject().apply { add("info", s["info"]); add("episodes", s["episodes"]) }
            }
            else -> return texto(400, "ação desconhecida")
        }
        return r?.let { json(it) } ?: texto(404, "id desconhecido")
    }

    private fun sem(o: JsonObject) = o.deepCopy().apply { remove("info"); remove("episodes") }

    private fun lista(tipo: String, categoria: String?) = JsonArray().apply {
        c[tipo].objs().filter { categoria == null || it["category_id"].asString == categoria }.forEach { add(sem(it)) }
    }

    private fun achar(tipo: String, campo: String, id: String?) = c[tipo].objs().firstOrNull { it[campo].asString == id }

    /** /movie/USER/PASS/ID.EXT and /series/USER/PASS/EPISODE.EXT, for known credentials, ids and extensions. */
    private fun fluxo(path: String): Resposta {
        val partes = path.removePrefix("/").split("/")
        if (partes.size != 4) return texto(404, "caminho desconhecido")
        val (tipo, user, pass, arquivo) = partes
        if (!autorizado(user, pass)) return texto(401, "usuário ou senha inválidos")
        val itens = if (tipo == "movie") c["movies"].objs().map { it["stream_id"].asString to it }
        else c["series"].objs().flatMap { s ->
            (s["episodes"] as? JsonObject)?.entrySet().orEmpty().flatMap { it.value.objs() }.map { it["id"].asString to it }
        }
        val item = itens.firstOrNull { (id, o) -> arquivo == "$id.${o["container_extension"].asString}" }
            ?: return texto(404, "fluxo desconhecido")
        return Resposta(200, "audio/mpeg", mp3(duracao(item.second)))
    }

    /** The item's length in seconds: info.duration_secs, else info.duration (HH:MM:SS), else PADRAO. */
    private fun duracao(o: JsonObject): Int {
        val info = o["info"] as? JsonObject ?: return PADRAO
        info["duration_secs"]?.let { return it.asInt }
        return info["duration"]?.asString?.split(":")?.fold(0) { s, p -> s * 60 + p.toInt() } ?: PADRAO
    }

    /** An HLS media playlist of PADRAO seconds whose MP3 segments sit beside [path] (/a/b.m3u8: /a/b-0.mp3, …). */
    private fun playlist(path: String): Resposta {
        val nome = path.substringAfterLast("/").substringBeforeLast(".")
        val m3u8 = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENTO\n#EXT-X-MEDIA-SEQUENCE:0\n")
        repeat(PADRAO / SEGMENTO) { m3u8.append("#EXTINF:$SEGMENTO.0,\n$nome-$it.mp3\n") }
        return Resposta(200, "application/vnd.apple.mpegurl", m3u8.append("#EXT-X-ENDLIST\n").toString().toByteArray())
    }

    /** A 32×18 PNG of one colour, chosen by the path. */
    private fun imagem(path: String): Resposta {
        val img = BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB)
        val cor = Color.HSBtoRGB(Random(path.hashCode().toLong()).nextFloat(), 0.6f, 0.7f)
        img.setRGB(0, 0, 32, 18, IntArray(32 * 18) { cor }, 0, 32)
        return Resposta(200, "image/png", ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
    }

    companion object {
        /** Length in seconds of a stream the catalogue does not time, and of an HLS segment. */
        const val PADRAO = 60
        const val SEGMENTO = 2

        /** [segundos] of silence as MPEG-1 Layer III frames (32 kbps, 44.1 kHz, mono: 104 bytes, 1152 samples each). */
        private fun mp3(segundos: Int): ByteArray {
            val quadros = (segundos * 44100 + 1151) / 1152
            return ByteArray(quadros * 104).also { b ->
                repeat(quadros) { byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x10, 0xC0.toByte()).copyInto(b, it * 104) }
            }
        }
    }
}

/** The channel-link worker: GET /canal/ID gives the channel's server as JSON, a stream on the panel stub. */
class WorkerStub(private val fluxos: String) : StubServer() {
    private val canais = catalogo()["worker"].asJsonObject

    override fun responder(path: String, q: Map<String, String>, body: ByteArray): Resposta {
        val w = canais[path.removePrefix("/canal/")]?.takeIf { path.startsWith("/canal/") }?.asJsonObject
            ?: return texto(404, "canal desconhecido")
        return json(JsonObject().apply {
            add("nome", w["nome"]); addProperty("url", fluxos + w["path"].asString)
            add("referer", w["referer"]); add("origin", w["origin"])
        })
    }
}

/**
 * Starts both stubs and points the app at them: ApiClient and WorkerApi through their settings, and the
 * `.example` stream hosts of the app's data through the JVM's HTTP proxy setting (the panel stub).
 */
class Stubs : AutoCloseable {
    val panel = PanelStub()
    val worker = WorkerStub(panel.url)

    init {
        System.setProperty("alvimex.api.url", panel.url)
        System.setProperty("alvimex.worker.url", worker.url)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", panel.port.toString())
    }

    override fun close() {
        panel.stop(); worker.stop()
        listOf("alvimex.api.url", "alvimex.worker.url", "http.proxyHost", "http.proxyPort").forEach(System::clearProperty)
    }
}
