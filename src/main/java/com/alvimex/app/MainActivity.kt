/*
 * Shows the home screen, whose single content RecyclerView switches between a vertical home list
 * and a channel grid when a section in the horizontal menu is picked. Channels and novelas are
 * turned into Media once in onCreate, each keeping its source object as JSON in jsonData. Movie
 * and series carousels arrive later through ApiClient callbacks into two sorted maps, and every
 * arrival, like every resume, rebuilds the home list from those maps, saved progress and the
 * novelas. The adapters must exist before the first section is shown and before any category
 * callback calls montarInicio. The VPN button starts or stops DnsVpnService, first asking the
 * system for consent when it is needed.
 */
package com.alvimex.app

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Tela inicial: o menu de seções troca no lugar o conteúdo entre "Início"
 * (destaques + carrosséis) e "Canais" (grade ao vivo); busca e VPN de DNS no topo.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var content: RecyclerView
    private lateinit var status: TextView
    private lateinit var btnVpn: MaterialButton
    private lateinit var secoes: CategoriaAdapter
    private lateinit var home: HomeAdapter
    private lateinit var canaisAdapter: CanalAdapter
    private val gson = Gson()
    /**
     * Starts at -1 so that the first mostrarSecao(0) is not skipped by its same-section guard.
     */
    private var secao = -1
    private var novelas: List<Media> = emptyList()
    // Carrosséis por posição da categoria, para manter a ordem do servidor.
    private val filmes = sortedMapOf<Int, HomeRow.Carousel>()
    private val series = sortedMapOf<Int, HomeRow.Carousel>()

    /**
     * Registered as a field, because AndroidX requires launchers to be registered before the
     * activity is started. Only an accepted consent starts the service; a refusal leaves the
     * button text unchanged.
     */
    private val consentimentoVpn =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) ligarVpn()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        travarOrientacao()
        OnlineTracker.start(application)
        setContentView(R.layout.activity_main)

        content = findViewById(R.id.main_content)
        status = findViewById(R.id.main_status)
        btnVpn = findViewById(R.id.btn_vpn)
        home = HomeAdapter { m -> openMedia(m) }
        canaisAdapter = CanalAdapter { m -> openMedia(m) }
        // The Media id is the index within its own list, so channel ids and novela ids can repeat
        // each other.
        canaisAdapter.submitList(loadCanais(this).mapIndexed { i, c ->
            Media(i, c.displayName(), c.logo, null, false, isCanal = true, jsonData = gson.toJson(c))
        })
        novelas = carregarNovelas().mapIndexed { i, n ->
            Media(i, n.titulo, n.capa, null, false, isNovela = true, jsonData = gson.toJson(n))
        }

        // Position 0 of this menu is Início and any other position is Canais, matching the two
        // branches of mostrarSecao.
        secoes = CategoriaAdapter { pos -> mostrarSecao(pos) }
        val menu = findViewById<RecyclerView>(R.id.main_sections)
        menu.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        menu.adapter = secoes
        secoes.submit(listOf("Início", "Canais"))
        mostrarSecao(0)

        findViewById<View>(R.id.btn_search).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        btnVpn.setOnClickListener { alternarVpn() }

        // Movies and series each fill their own map, so both can use keys from 0 without clashing,
        // and their callbacks may finish in any order.
        carregarCategorias(true, filmes)
        carregarCategorias(false, series)
    }

    override fun onResume() {
        super.onResume()
        // O progresso muda no player, então "Continuar assistindo" é refeito ao voltar.
        montarInicio()
        // Read again on each resume, so the label follows a service state changed while this
        // screen was hidden.
        btnVpn.text = if (DnsVpnService.ativo) "VPN: ligada" else "VPN: desligada"
    }

    private fun mostrarSecao(pos: Int) {
        if (pos == secao) return
        secao = pos
        secoes.setSelected(pos)
        if (pos == 0) {
            content.layoutManager = LinearLayoutManager(this)
            content.adapter = home
        } else {
            val dm = resources.displayMetrics
            // Columns are the screen width in dp divided by 150, kept between 3 and 8. For
            // example, 960 dp gives 6.4, so 6 columns; 360 dp gives 2.4, which is raised to 3.
            content.layoutManager = GridLayoutManager(this, (dm.widthPixels / dm.density / 150).toInt().coerceIn(3, 8))
            content.adapter = canaisAdapter
        }
    }

    /**
     * Fetches the category list, then the items of each category, and stores a non-empty result
     * under that category's index. montarInicio runs after every category's answer, including
     * empty ones. A failed item fetch leaves its index absent. Only a failure of the category list
     * itself shows text in the status view.
     */
    private fun carregarCategorias(isMovie: Boolean, linhas: MutableMap<Int, HomeRow.Carousel>) {
        ApiClient.getCategories(isMovie, { cats ->
            cats.forEachIndexed { i, cat ->
                val ok: (List<Media>) -> Unit = { items ->
                    if (items.isNotEmpty()) linhas[i] = HomeRow.Carousel(cat.category_name, items, cat.category_id, isMovie)
                    montarInicio()
                }
                if (isMovie) ApiClient.getMovies(cat.category_id, { l -> ok(l.map { it.toMedia() }) }, { })
                else ApiClient.getSeries(cat.category_id, { l -> ok(l.map { it.toMedia() }) }, { })
            }
        }, { e -> status.text = "Erro: $e"; status.visibility = View.VISIBLE })
    }

    /**
     * Builds the rows in a fixed order: Hero, then Continuar assistindo and Novelas when they have
     * items, then all movie carousels followed by all series carousels, each group in key order.
     * The hero takes the first item of each category, up to 5. Resume records of the three types
     * are merged, newest first by ts. For example, with two movie categories, one series category
     * and no saved progress, the result is Hero, Novelas and the three carousels.
     */
    private fun montarInicio() {
        val categorias = filmes.values + series.values
        val destaques = categorias.mapNotNull { it.items.firstOrNull() }.take(5)
        val continuar = listOf(TYPE_MOVIE, TYPE_SERIES, TYPE_NOVELA)
            .flatMap { ProgressStore.all(this, it) }
            .sortedByDescending { it.ts }
            .map { r ->
                Media(r.groupId.hashCode(), r.groupTitle, r.image, null,
                    r.type == TYPE_MOVIE, r.type == TYPE_NOVELA, resumeId = r.groupId)
            }
        // O destaque fica sempre no topo (vazio até as categorias chegarem), para não empurrar a lista.
        home.submitList(listOfNotNull(
            HomeRow.Hero(destaques),
            continuar.takeIf { it.isNotEmpty() }?.let { HomeRow.Carousel("Continuar assistindo", it) },
            novelas.takeIf { it.isNotEmpty() }?.let { HomeRow.Carousel("Novelas", it) }
        ) + categorias)
    }

    // Catálogo de novelas em assets, lido como os de canais.
    private fun carregarNovelas(): List<Novela> = try {
        // Any exception while reading or parsing, and a null parse result, both give an empty
        // list, so the Novelas row is left out.
        val json = assets.open("novelas.json").bufferedReader().use { it.readText() }
        gson.fromJson(json, object : TypeToken<List<Novela>>() {}.type) ?: emptyList()
    } catch (e: Exception) { emptyList() }

    private fun alternarVpn() {
        // When the VPN is active, it is stopped and the label is updated at once, without asking
        // for consent.
        if (DnsVpnService.ativo) {
            DnsVpnService.desligar(this)
            btnVpn.text = "VPN: desligada"
            return
        }
        // Sem consentimento prévio, o sistema pergunta antes de ligar.
        val consentimento = VpnService.prepare(this)
        // prepare returns null when this app already holds VPN consent, so the service can start
        // directly.
        if (consentimento != null) consentimentoVpn.launch(consentimento) else ligarVpn()
    }

    private fun ligarVpn() {
        startService(Intent(this, DnsVpnService::class.java))
        // The label is set as soon as the start is requested, without waiting for the service to
        // report that it is active.
        btnVpn.text = "VPN: ligada"
    }
}
