/*
 * Routes a Media item either to the player or to the screen for its type. From an Activity,
 * openMedia first shows an ad modal; for channels it parses jsonData as a Canal, plays the first
 * server directly, asks WorkerApi for a link when only a slug exists, and otherwise falls through
 * to openMediaInternal. openMediaInternal resumes saved progress from ProgressStore when resumeId
 * is set, else opens the novela, movie details or series screen.
 */
package com.alvimex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun Context.openMedia(m: Media) {
    if (this is Activity) {
        AdManager.showAdModal(this) {
            if (m.isCanal) {
                val canal = Gson().fromJson(m.jsonData, Canal::class.java)
                // Gson returns null for empty JSON input, so a null Canal is handled like a
                // non-channel.
                if (canal != null && canal.servidores.isNotEmpty()) {
                    val s = canal.servidores.first()
                    val q = listOf(PlayItem(s.url, m.name, m.image))
                    // Channels use group type TYPE_CANAL and start at index 0, passing the server's
                    // referer and origin along.
                    PlayerActivity.start(this, q, Group(
                        "canal:${canal.slug}", TYPE_CANAL, m.name, m.image, s.referer, s.origin
                    ), 0)
                } else if (canal != null && canal.slug != null) {
                    // Caso especial: link buscado no Worker
                    abrirCanalRemoto(this, m, canal.slug)
                } else {
                    openMediaInternal(m)
                }
            } else {
                openMediaInternal(m)
            }
        }
    } else {
        // Without an Activity no ad is shown and channel data is never parsed.
        openMediaInternal(m)
    }
}

private fun abrirCanalRemoto(activity: Activity, m: Media, idCanal: String) {
    Toast.makeText(activity, "Buscando sinal seguro...", Toast.LENGTH_SHORT).show()
    // The activity's own scope cancels the lookup when it is destroyed; any other activity keeps
    // the plain one.
    ((activity as? LifecycleOwner)?.lifecycleScope ?: CoroutineScope(Dispatchers.Main)).launch {
        val servidor = WorkerApi.getCanalLink(activity, idCanal)
        // A null server means the lookup failed, so only an error toast is shown.
        if (servidor != null) {
            val q = listOf(PlayItem(servidor.url, m.name, m.image))
            PlayerActivity.start(activity, q, Group(
                "canal:$idCanal", TYPE_CANAL, m.name, m.image, servidor.referer, servidor.origin
            ), 0)
        } else {
            Toast.makeText(activity, "Erro: Não foi possível carregar o canal.", Toast.LENGTH_LONG).show()
        }
    }
}

/** Abre o conteúdo na tela certa, retomando quando houver progresso salvo. */
fun Context.openMediaInternal(m: Media) {
    // Saved progress takes priority over every type check below.
    m.resumeId?.let { retomar(it); return }
    when {
        m.isNovela -> startActivity(
            Intent(this, NovelaActivity::class.java).putExtra("EXTRA_NOVELA_JSON", m.jsonData)
        )

        // Checked after isNovela, so an item flagged as both opens as a novela.
        m.isMovie -> startActivity(
            Intent(this, MovieDetailsActivity::class.java)
                .putExtra("EXTRA_STREAM_ID", m.id)
                .putExtra("EXTRA_NAME", m.name)
        )

        else -> startActivity(
            Intent(this, SeriesActivity::class.java)
                .putExtra("EXTRA_SERIES_ID", m.id)
                .putExtra("EXTRA_SERIES_NAME", m.name)
        )
    }
}

/** Retoma do ponto salvo direto no player, com a fila do grupo. */
fun Context.retomar(groupId: String) {
    // Does nothing when no progress is stored for the group.
    val r = ProgressStore.get(this, groupId) ?: return
    val queue = ProgressStore.queue(this, groupId)
        .ifEmpty { listOf(PlayItem(r.url, r.name, r.image)) }
    // If the saved url is not in the queue, indexOfFirst yields -1, which is raised to 0 so
    // playback starts at the first item.
    val index = queue.indexOfFirst { it.url == r.url }.coerceAtLeast(0)
    PlayerActivity.start(
        this, queue,
        Group(r.groupId, r.type, r.groupTitle, r.image),
        index
    )
}
