/*
 * Shows channels as rows of logo and name, highlights the current row and reports taps by
 * position. submit replaces the whole list and rebinds every row. Setting current redraws only the
 * old and new rows. Each bind starts an asynchronous Coil load into the row's logo, showing the
 * placeholder while it loads and when it fails.
 */
package com.alvimex.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest

class CanalListAdapter(private val onClick: (Int) -> Unit) :
    RecyclerView.Adapter<CanalListAdapter.VH>() {

    private var data: List<Canal> = emptyList()
    /**
     * -1 means no row is highlighted, and values outside the list are simply not redrawn, so going
     * from -1 to 3 refreshes only row 3.
     */
    var current: Int = -1
        set(v) { val old = field; field = v; if (old in data.indices) notifyItemChanged(old); if (v in data.indices) notifyItemChanged(v) }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val logo: ImageView = v.findViewById(R.id.cl_logo)
        val name: TextView  = v.findViewById(R.id.cl_name)
    }

    fun submit(list: List<Canal>) { data = list; notifyDataSetChanged() }

    override fun onCreateViewHolder(p: ViewGroup, t: Int): VH =
        VH(LayoutInflater.from(p.context).inflate(R.layout.item_canal_lista, p, false))

    override fun onBindViewHolder(h: VH, pos: Int) {
        val c = data[pos]
        h.name.text = c.displayName()
        h.itemView.isSelected = pos == current
        Coil.imageLoader(h.logo.context)
            .enqueue(ImageRequest.Builder(h.logo.context)
                .data(c.logo.ifFilled()).target(h.logo).crossfade(150)
                .placeholder(R.drawable.poster_placeholder).error(R.drawable.poster_placeholder)
                .build())
        h.itemView.setOnClickListener { onClick(pos) }
    }

    override fun getItemCount() = data.size
}
