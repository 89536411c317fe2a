/*
 * Builds the home screen list from HomeRow values: one self-rotating highlight band and any number
 * of horizontal carousels, each a nested RecyclerView. The adapter maps each row to a view type,
 * and attach and detach events start and stop the hero's timer. HeroVH shows a curated image
 * first, then asks ApiClient for details and drops replies that arrive after the shown item has
 * changed. RowVH reveals items 30 at a time as the user nears the end. All carousels share one
 * view pool, and every tap ends in onOpen.
 */
package com.alvimex.app

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load

/**
 * Any two heroes count as the same item, and carousels match by title, so two carousels with equal
 * titles are diffed as one moving row.
 */
private val HomeDiff = object : DiffUtil.ItemCallback<HomeRow>() {
    override fun areItemsTheSame(a: HomeRow, b: HomeRow) = when {
        a is HomeRow.Hero && b is HomeRow.Hero -> true
        a is HomeRow.Carousel && b is HomeRow.Carousel -> a.title == b.title
        else -> false
    }
    override fun areContentsTheSame(a: HomeRow, b: HomeRow) = a == b
}

/**
 * Página "Início": um carrossel HERO que troca sozinho entre os destaques +
 * linhas da home. Cada linha progressiva: mostra as 30
 * primeiras e carrega mais ao rolar até o fim. Um RecycledViewPool único faz a
 * reciclagem entre linhas.
 */
class HomeAdapter(private val onOpen: (Media) -> Unit) :
    ListAdapter<HomeRow, RecyclerView.ViewHolder>(HomeDiff) {

    private val pool = RecyclerView.RecycledViewPool()

    /**
     * The values 0 for the hero and 1 for a carousel must match the branches in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) =
        if (getItem(position) is HomeRow.Hero) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return if (type == 0) HeroVH(inf.inflate(R.layout.item_hero, parent, false))
        else RowVH(inf.inflate(R.layout.item_row, parent, false))
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
        when (val r = getItem(pos)) {
            is HomeRow.Hero -> (h as HeroVH).bind(r.items)
            is HomeRow.Carousel -> (h as RowVH).bind(r)
        }
    }

    // O hero só anima enquanto está visível (pausa ao sair da tela).
    override fun onViewAttachedToWindow(h: RecyclerView.ViewHolder) { if (h is HeroVH) h.start() }
    /**
     * Removing the pending tick here stops the runnable from rescheduling itself on a view that is
     * off screen.
     */
    override fun onViewDetachedFromWindow(h: RecyclerView.ViewHolder) { if (h is HeroVH) h.stop() }

    /** Hero: rotaciona os destaques a cada 6s com cross-fade suave. */
    inner class HeroVH(v: View) : RecyclerView.ViewHolder(v) {
        private val backdrop: ImageView = v.findViewById(R.id.hero_backdrop)
        private val title: TextView = v.findViewById(R.id.hero_title)
        private val plot: TextView = v.findViewById(R.id.hero_plot)
        private var list: List<Media> = emptyList()
        private var idx = 0
        /**
         * Both buttons open whatever is shown now, and the async fill compares against this to
         * reject stale replies.
         */
        private var current: Media? = null

        init {
            v.findViewById<View>(R.id.hero_play).setOnClickListener { current?.let(onOpen) }
            v.findViewById<View>(R.id.hero_info).setOnClickListener { current?.let(onOpen) }
        }

        /**
         * The tick reschedules itself every 6000 ms even with zero or one item, but only advances
         * when there are at least two. With 3 items, idx 2 becomes (2+1)%3 = 0 and wraps back to
         * the first.
         */
        private val tick = object : Runnable {
            override fun run() {
                if (list.size > 1) {
                    idx = (idx + 1) % list.size
                    show(list[idx])
                }
                itemView.postDelayed(this, 6000)
        }
        }

        /**
         * Clearing first keeps a repeated attach from queueing a second tick, which would double
         * the rotation speed.
         */
        fun start() { itemView.removeCallbacks(tick); itemView.postDelayed(tick, 6000) }
        fun stop() { itemView.removeCallbacks(tick) }

        /**
         * The timer is not restarted here, because its lifecycle follows attach and detach.
         */
        fun bind(items: List<Media>) { list = items; idx = 0; if (items.isNotEmpty()) show(items.first()) }

        private fun show(m: Media) {
            current = m
            title.text = m.name
            plot.text = ""   // sinopse e capa POR ÚLTIMO (enriquecidas)
            // Imagem curada vai já; a info detalhada chega depois.
            backdrop.load(m.image.ifFilled()) { crossfade(400) }
            // Novelas, canais e itens retomados não buscam info: fica só a
            // imagem curada.
            if (!m.isNovela && !m.isCanal && m.resumeId == null) {
                // The reply is applied on the main thread only if the same media is still current.
                // If item A's request is slow and the hero has rotated to B, A's plot and backdrop
                // are discarded.
                val fill: (MediaInfo?) -> Boolean = { i ->
                    itemView.post {
                        if (current?.id == m.id) {
                            if (i != null) i.backdropUrl()?.let { url -> backdrop.load(url) { crossfade(400) } }
                            plot.text = i?.plot ?: ""
                        }
                    }
                }
                // The failure callbacks do nothing, so on error the plot stays blank and the
                // curated image remains.
                if (m.isMovie) ApiClient.getMovieInfo(m.id, { fill(it.info) }, { })
                else ApiClient.getSeriesInfo(m.id, { fill(it.info) }, { })
            }
        }
    }

    /** Linha: lista nativa + "Ver todos" + carga progressiva a cada 30. */
    inner class RowVH(v: View) : RecyclerView.ViewHolder(v) {
        private val title: TextView = v.findViewById(R.id.row_title)
        private val seeAll: TextView = v.findViewById(R.id.row_see_all)
        private val list: RecyclerView = v.findViewById(R.id.row_recycler)
        private val inner = MediaAdapter(130, onOpen)
        private var all: List<Media> = emptyList()
        /**
         * This holds how many items of all have been submitted to the inner adapter, ranging from
         * 0 to all.size.
         */
        private var shown = 0
        private var row: HomeRow.Carousel? = null

        init {
            val lm = LinearLayoutManager(v.context, RecyclerView.HORIZONTAL, false)
            list.layoutManager = lm
            list.adapter = inner
            list.setRecycledViewPool(pool)
            list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    // More items load once the last visible card is within 6 of the shown count.
                    // With shown = 30, position 24 triggers and shown grows to 60. The check is
                    // repeated after the post because queued scroll events may already have loaded
                    // more.
                    if (shown < all.size && lm.findLastVisibleItemPosition() >= shown - 6) rv.post {
                        if (lm.findLastVisibleItemPosition() >= shown - 6) maisItens()
                    }
                }
            })
            seeAll.setOnClickListener {
                // Before the first bind there is no row, so the click is ignored.
                val r = row ?: return@setOnClickListener
                v.context.startActivity(
                    Intent(v.context, BrowseActivity::class.java)
                        .putExtra("IS_MOVIE", r.isMovie).putExtra("CATEGORY_ID", r.categoryId)
                )
            }
        }

        fun bind(r: HomeRow.Carousel) {
            row = r
            title.text = r.title
            seeAll.visibility = if (r.categoryId != null) View.VISIBLE else View.GONE
            all = r.items
            // With 75 items the row shows 30, then 60, then 75 as the user scrolls.
            shown = minOf(all.size, 30)
            inner.submitList(all.take(shown))
            // The holder may be reused for a different row, so its old scroll offset would
            // otherwise carry over.
            list.scrollToPosition(0) // ao reciclar, começa do início
        }

        private fun maisItens() {
            if (shown >= all.size) return
            shown = minOf(all.size, shown + 30)
            inner.submitList(all.take(shown))
        }
    }
}
