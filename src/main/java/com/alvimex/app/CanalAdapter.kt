/*
 * Shows Media items as focusable channel tiles in a RecyclerView list. DiffUtil matches rows by id
 * and rebinds a row when the item's equals differs. Each bind sets the name, loads the logo with
 * Coil using a 200 ms crossfade, and forwards clicks to onClick. Focus changes animate the tile's
 * scale.
 */
package com.alvimex.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import coil.load

class CanalAdapter(
    private val onClick: (Media) -> Unit
) : ListAdapter<Media, CanalAdapter.VH>(
    object : DiffUtil.ItemCallback<Media>() {
        /**
         * Rows with the same id are treated as the same item, so an update moves or rebinds the
         * row rather than replacing it.
         */
        override fun areItemsTheSame(a: Media, b: Media) = a.id == b.id
        override fun areContentsTheSame(a: Media, b: Media) = a == b
    }
) {
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val logo: ImageView = v.findViewById(R.id.canal_logo)
        val name: TextView = v.findViewById(R.id.canal_name)
        init {
            // Quando focado, aumenta um pouco + translationZ pra ficar acima dos vizinhos
            v.setOnFocusChangeListener { view, f ->
                view.animate().scaleX(if (f) 1.06f else 1f).scaleY(if (f) 1.06f else 1f)
                    .setDuration(150).start()
                view.translationZ = if (f) 12f else 0f
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_canal, parent, false))

    override fun onBindViewHolder(h: VH, position: Int) {
        val m = getItem(position)
        h.name.text = m.name
        // The same placeholder drawable shows while loading and when the load fails.
        h.logo.load(m.image.ifFilled()) { crossfade(200); placeholder(R.drawable.poster_placeholder); error(R.drawable.poster_placeholder) }
        // Reset on every bind so a recycled holder reports its current item, not an earlier one.
        h.itemView.setOnClickListener { onClick(m) }
    }
}
