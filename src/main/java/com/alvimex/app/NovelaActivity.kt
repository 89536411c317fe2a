/*
 * Shows one novela decoded from the intent's JSON extra: its title, its cover and a flat chapter
 * list built from every season. Tapping a chapter, or the continue button, passes the whole
 * ordered list to PlayerActivity with a start index. On each resume, the progress saved under
 * "novela:<id>" is matched against the chapter URLs to show or hide the continue button. The same
 * key is used as the group id when playing.
 */
package com.alvimex.app

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson

class NovelaActivity : AppCompatActivity() {

    private lateinit var novela: Novela
    /**
     * Positions in this list are shared by the adapter numbering, the continue lookup and the play
     * index.
     */
    private var chapters: List<Capitulo> = emptyList()
    private lateinit var btnContinue: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); travarOrientacao()
        setContentView(R.layout.activity_novela)

        // Gson yields null for a missing extra, so the activity closes instead of rendering
        // nothing.
        val nv = Gson().fromJson(intent.getStringExtra("EXTRA_NOVELA_JSON"), Novela::class.java)
        if (nv == null) { finish(); return }
        novela = nv

        findViewById<TextView>(R.id.novela_title).text = novela.titulo
        findViewById<ImageView>(R.id.novela_cover).let { img ->
            coil.Coil.imageLoader(img.context).enqueue(
                ImageRequest.Builder(img.context).data(novela.capa).target(img).crossfade(true).build()
            )
        }

        // capítulos em ordem: temporadas 1..N, cada uma por número no slug
        chapters = novela.temporadas.entries
            .sortedBy { it.key.filter(Char::isDigit).toIntOrNull() ?: 0 }
            .flatMap { (_, eps) -> eps.sortedBy { Regex("""\d+""").findAll(it.slug).lastOrNull()?.value?.toLongOrNull() ?: 0L } }

        // The order built above sorts season keys by all their digits joined ("T2" gives 2, no
        // digits gives 0). Episodes sort by the last digit run in the slug ("ep-3-10" gives 10),
        // so season 10 follows season 2, unlike string order.
        btnContinue = findViewById(R.id.btn_continue)
        val recycler = findViewById<RecyclerView>(R.id.chapters_recycler)
        recycler.layoutManager = LinearLayoutManager(this)
        // EpisodeItem ids are chapter slugs, so clicks map back by slug; duplicate slugs resolve
        // to the first match.
        val adapter = EpisodeAdapter { ep ->
            val idx = chapters.indexOfFirst { it.slug == ep.id }
            if (idx >= 0) play(idx)
        }
        recycler.adapter = adapter
        adapter.fallbackImage = novela.capa
        // Displayed numbers are 1-based: chapter index 0 shows as 1.
        adapter.submitList(chapters.mapIndexed { i, c -> EpisodeItem(c.slug, i + 1, c.titulo, 1) })
    }

    /**
     * Skips the lookup when onCreate returned before assigning novela.
     */
    override fun onResume() { super.onResume(); if (::novela.isInitialized) atualizarContinuar() }

    private fun atualizarContinuar() {
        val r = ProgressStore.get(this, "novela:${novela.id}")
        // Matches by URL, not slug; no record or an unknown URL hides the button.
        val idx = chapters.indexOfFirst { it.url == r?.url }
        if (r != null && idx >= 0) {
            btnContinue.visibility = View.VISIBLE
            btnContinue.text = "Continuar: ${chapters[idx].titulo}"
            btnContinue.setOnClickListener { play(idx) }
        } else btnContinue.visibility = View.GONE
    }

    private fun play(index: Int) {
        // Each title reads "Novela • Chapter"; index picks the starting entry in the full list.
        val playItems = chapters.map { c -> PlayItem(c.url, "${novela.titulo} • ${c.titulo}", novela.capa) }
        PlayerActivity.start(this, playItems, Group("novela:${novela.id}", TYPE_NOVELA, novela.titulo, novela.capa), index)
    }
}
