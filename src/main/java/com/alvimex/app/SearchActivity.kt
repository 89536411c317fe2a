/*
 * Loads movies and series from two parallel API calls into one in-memory index keyed by a
 * lowercase, accent-stripped name, then filters that index as the user types. Text changes are
 * debounced through a main-thread handler, so the filter runs only after typing pauses. A shared
 * counter lets the index be built once both calls have reported back, whether they succeeded or
 * failed. Both calls are recorded so that onDestroy can cancel them.
 */
package com.alvimex.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Call

class SearchActivity : AppCompatActivity() {

    private lateinit var input: EditText
    private lateinit var adapter: MediaAdapter
    private lateinit var empty: TextView
    private lateinit var loading: View
    private val handler = Handler(Looper.getMainLooper())
    private var pendingFilter: Runnable? = null
    private var index: List<Pair<String, Media>> = emptyList() // nome normalizado -> item
    private val calls = CopyOnWriteArrayList<Call>()

    /**
     * Lowercases, decomposes to NFD and removes combining marks, so "Ação" becomes "acao". Index
     * keys and queries both go through this, so matching ignores case and accents.
     */
    private fun norm(s: String): String = s.lowercase().let {
        java.text.Normalizer.normalize(it, java.text.Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        travarOrientacao()
        setContentView(R.layout.activity_search)
        input = findViewById(R.id.search_input)
        empty = findViewById(R.id.search_empty)
        loading = findViewById(R.id.search_loading)
        val recyclerView = findViewById<RecyclerView>(R.id.search_results)
        adapter = MediaAdapter { item -> openMedia(item) }
        val dm = resources.displayMetrics
        val wDp = dm.widthPixels / dm.density
        // Gives about one column per 150dp of width, clamped to 3..8. For example, a 411dp screen
        // gives 411 / 150 = 2.74, truncated to 2 and raised to 3.
        val columns = (wDp / 150).toInt().coerceIn(3, 8)
        recyclerView.layoutManager = GridLayoutManager(this, columns)
        recyclerView.adapter = adapter
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(e: Editable?) {
                // Adia o filtro 300ms para não refiltrar o índice a cada tecla.
                pendingFilter?.let { handler.removeCallbacks(it) }
                val task = Runnable { filtrar(e?.toString().orEmpty()) }
                handler.postDelayed(task, 300)
                pendingFilter = task
            }
        })
        carregar()
        input.requestFocus()
    }

    private fun carregar() {
        val tmp = CopyOnWriteArrayList<Media>()
        // Starts at 2, one per request. fim runs in both the success and the error callbacks, so
        // the counter reaches 0 once both calls have returned, in either order.
        val pending = java.util.concurrent.atomic.AtomicInteger(2)
        fun fim() {
            if (pending.decrementAndGet() == 0) runOnUiThread {
                // Swaps in the whole index in one assignment on the UI thread, where filtrar reads
                // it. It then refilters whatever was typed while loading.
                index = tmp.map { norm(it.name) to it }
                loading.visibility = View.GONE
                filtrar(input.text.toString())
            }
        }
        // Acumula em lista concorrente enquanto as buscas rodam em paralelo.
        calls.add(ApiClient.getMovies(null, { l -> tmp.addAll(l.map { it.toMedia() }); fim() }, { fim() }))
        calls.add(ApiClient.getSeries(null, { l -> tmp.addAll(l.map { it.toMedia() }); fim() }, { fim() }))
    }

    /** Cancela as buscas paralelas ao sair da tela. */
    override fun onDestroy() {
        super.onDestroy()
        // Cancels each call that carregar recorded.
        calls.forEach { it.cancel() }
    }

    private fun filtrar(q: String) {
        val n = norm(q).trim()
        // A normalized query shorter than 2 characters shows nothing; for example, "  a " becomes
        // "a". Otherwise results are substring matches, capped at the first 60 in tmp's append
        // order.
        val res = if (n.length < 2) emptyList() else index.filter { it.first.contains(n) }.map { it.second }.take(60)
        adapter.submitList(res)
        // The empty message appears only for a real query with no hits after loading has ended.
        // While the loading view is visible it stays hidden.
        empty.visibility = if (res.isEmpty() && n.length >= 2) {
            if (loading.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        } else View.GONE
    }
}
