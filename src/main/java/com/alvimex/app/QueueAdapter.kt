/*
 * Shows a play queue in a RecyclerView, one row per PlayItem with a thumbnail and title. It marks
 * the row at index current and reports taps to onClick by position. submit replaces the whole list
 * and redraws every row. Changing current redraws only the previously marked row and the newly
 * marked row.
 */
package com.alvimex.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load

class QueueAdapter(private val onClick: (Int) -> Unit) : RecyclerView.Adapter<QueueAdapter.VH>() {
    private var items: List<PlayItem> = emptyList()
    /**
     * -1 marks no row, and any index outside the list also marks nothing.
     */
    var current = -1
        set(v) {
            val old = field; field = v
            // The old index is checked against the current items, so an index left over from a
            // longer list is never notified.
            if (old in items.indices) notifyItemChanged(old)
            if (v in items.indices) notifyItemChanged(v)
        }

    fun submit(list: List<PlayItem>) { items = list; notifyDataSetChanged() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_queue, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val it = items[position]
        // Mostra só a parte do nome depois do último " • ".
        holder.title.text = it.name.substringAfterLast(" • ")
        holder.now.visibility = if (position == current) View.VISIBLE else View.GONE
        // While loading, and when the load fails, the row shows the poster placeholder.
        holder.thumb.load(it.image.ifFilled()) {
            crossfade(200); placeholder(R.drawable.poster_placeholder); error(R.drawable.poster_placeholder)
        }
        // The position is captured at bind time; submit rebinds every row, so captured positions
        // are refreshed after a list change.
        holder.itemView.setOnClickListener { onClick(position) }
    }

    override fun getItemCount(): Int = items.size

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val thumb: ImageView = v.findViewById(R.id.q_thumb)
        val title: TextView = v.findViewById(R.id.q_title)
        val now: TextView = v.findViewById(R.id.q_now)
    }
}
