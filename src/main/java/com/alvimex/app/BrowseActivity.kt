/*
 * Loads the movie or series category list, shows it as horizontal chips, and fills the grid with
 * the chosen category's titles. A chip choice passes through a 250 ms delayed runnable. carregar
 * then cancels the in-flight calls, increments gen and requests the items, and any callback whose
 * captured generation is stale is dropped. Results are deduplicated by id and kept whole in all,
 * and the adapter receives growing slices of 60 as the user scrolls toward the end.
 */
package com.alvimex.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.CopyOnWriteArrayList

import okhttp3.Call

/**
 * Navegação por categoria dentro de Filmes ou Séries.
 *  - Lista de categorias nos chips lado a lado; a categoria escolhida aparece
 *    no grid logo embaixo.
 *  - Carrega só na seleção (debounce).
 *  - Grid conta a categoria TODA; renderiza "view-more" (60/pág, lazy) ao rolar.
 */
class BrowseActivity : AppCompatActivity() {

    private lateinit var chips: RecyclerView
    private lateinit var grid: RecyclerView
    private lateinit var status: TextView
    private lateinit var countText: TextView
    private lateinit var loading: View

    private lateinit var chipsAdapter: CategoryAdapter
    private lateinit var adapter: MediaAdapter
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds each network call started here so that a new load or onDestroy can cancel it; the
     * copy-on-write list tolerates iteration while calls are added.
     */
    private val calls = CopyOnWriteArrayList<Call>()
    private var pendingLoad: Runnable? = null
    private var currentCat: String? = null

    private var isMovie = true
    private var all: List<Media> = emptyList()
    /**
     * Number of items from all currently submitted to the adapter; it stays between 0 and
     * all.size.
     */
    private var shown = 0
    private val page = 60

    /**
     * Bumped by each load; callbacks compare it with the value they captured so results of
     * superseded loads are ignored.
     */
    @Volatile private var gen = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        travarOrientacao()
        setContentView(R.layout.activity_browse)

        isMovie = intent.getBooleanExtra("IS_MOVIE", true)
        val wanted = intent.getStringExtra("CATEGORY_ID")

        chips = findViewById(R.id.browse_chips)
        grid = findViewById(R.id.browse_grid)
        status = findViewById(R.id.browse_status)
        countText = findViewById(R.id.browse_count)
        loading = findViewById(R.id.browse_loading)
        findViewById<TextView>(R.id.browse_title).text = if (isMovie) "Filmes" else "Séries"

        adapter = MediaAdapter(onClick = { m -> openMedia(m) })
        val dm = resources.displayMetrics
        val wDp = dm.widthPixels / dm.density
        // One column per 150 dp of width, clamped to 3..8; e.g. 1280 px at density 2 gives 640 dp,
        // 640/150 = 4.27, so 4 columns.
        val cols = (wDp / 150).toInt().coerceIn(3, 8)
        val lm = GridLayoutManager(this, cols)
        grid.layoutManager = lm
        grid.adapter = adapter

        grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (dy <= 0) return
                // Prefetches once the last visible position is within 12 of the end of the shown
                // slice; with shown = 60 it triggers at position 48. Posting moves submitList out
                // of the scroll callback.
                if (shown < all.size && lm.findLastVisibleItemPosition() >= shown - 12) {
                    rv.post { maisItens() }
                }
            }
        })

        chips.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        chipsAdapter = CategoryAdapter(onCategoryClick = { cat -> escolher(cat) })
        chips.adapter = chipsAdapter

        calls += ApiClient.getCategories(isMovie, { cats ->
            runOnUiThread {
                if (cats.isEmpty()) { mostrarStatus("Nenhuma categoria."); return@runOnUiThread }
                // indexOfFirst returns -1 when the requested id is absent, and coercing to 0
                // selects the first category instead.
                val idx = cats.indexOfFirst { it.category_id == wanted }.coerceAtLeast(0)
                chipsAdapter.submitList(cats, idx)
                chips.scrollToPosition(idx)
                escolher(cats[idx])
            }
        }, { e -> runOnUiThread { mostrarStatus("Erro: $e") } })
    }

    private fun escolher(cat: Category) {
        // Reselecting the current category does nothing; currentCat is set immediately, before the
        // delayed load runs.
        if (cat.category_id == currentCat) return
        currentCat = cat.category_id
        // Debounce: só carrega se o usuário parar no chip por ~250ms.
        pendingLoad?.let { handler.removeCallbacks(it) }
        val r = Runnable { carregar(cat) }
        pendingLoad = r
        handler.postDelayed(r, 250)
    }

    private fun carregar(cat: Category) {
        val g = ++gen
        // Cancels the previous category's requests so their responses cannot land after this one.
        calls.forEach { it.cancel() }; calls.clear()
        loading.visibility = View.VISIBLE; status.visibility = View.GONE; countText.text = ""
        // Empties the grid and state so old titles aren't shown or paged while the new category
        // loads.
        all = emptyList(); shown = 0; adapter.submitList(emptyList())

        val ok: (List<Media>) -> Unit = { runOnUiThread {
            if (g != gen) return@runOnUiThread
            // Keeps the first item for each id, so the count and paging reflect unique titles.
            val res = it.distinctBy { m -> m.id }
            mostrar(res)
        } }
        val bad: (String) -> Unit = { e -> runOnUiThread { if (g != gen) return@runOnUiThread; mostrarStatus("Erro: $e") } }

        calls += if (isMovie) {
            ApiClient.getMovies(cat.category_id, { ok(it.map { m -> m.toMedia() }) }, bad)
        } else {
            ApiClient.getSeries(cat.category_id, { ok(it.map { s -> s.toMedia() }) }, bad)
        }
    }

    private fun mostrar(list: List<Media>) {
        loading.visibility = View.GONE; all = list
        // First page only; e.g. 150 items gives shown = 60.
        shown = minOf(page, all.size)
        countText.text = "${all.size} títulos"
        if (all.isEmpty()) mostrarStatus("Nenhum item nesta categoria.")
        else adapter.submitList(all.take(shown)) { grid.scrollToPosition(0) }
    }

    private fun maisItens() {
        if (shown >= all.size) return
        // Grows by one page, capped at the total; for 150 items the slice goes 60, 120, 150.
        shown = minOf(all.size, shown + page)
        adapter.submitList(all.take(shown))
    }

    private fun mostrarStatus(msg: String) {
        loading.visibility = View.GONE
        status.text = msg; status.visibility = View.VISIBLE
    }

    /**
     * Removes the pending debounced load and cancels the outstanding requests when the screen goes
     * away.
     */
    override fun onDestroy() { super.onDestroy(); pendingLoad?.let { handler.removeCallbacks(it) }; calls.forEach { it.cancel() } }
}
