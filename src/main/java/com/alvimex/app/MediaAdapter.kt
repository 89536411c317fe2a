/*
 * Shows Media items as poster cards in a RecyclerView, with DiffUtil computing list updates. Each
 * card is inflated from item_movie, optionally given a fixed width, and enlarged while it holds
 * focus. Binding fills the title, a rating badge and a Coil-loaded poster, and a click passes the
 * bound Media to the onClick callback.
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

/** Grade de mídia com overlay inferior e badge de nota. */
class MediaAdapter(
    private val widthDp: Int = 0,
    private val onClick: (Media) -> Unit
) : ListAdapter<Media, MediaAdapter.VH>(object : DiffUtil.ItemCallback<Media>() {
    /**
     * Movies and series take their ids from different fields, so a movie and a series sharing an
     * id still count as different items.
     */
    override fun areItemsTheSame(a: Media, b: Media) = a.id == b.id && a.isMovie == b.isMovie
    override fun areContentsTheSame(a: Media, b: Media) = a == b
}) {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val poster: ImageView = v.findViewById(R.id.movie_poster)
        val title: TextView = v.findViewById(R.id.movie_title)
        val scrim: View = v.findViewById(R.id.movie_scrim)
        val badge: TextView = v.findViewById(R.id.movie_badge)
        init {
            v.setOnFocusChangeListener { view, hasFocus ->
                view.animate().scaleX(if (hasFocus) 1.08f else 1f)
                    .scaleY(if (hasFocus) 1.08f else 1f)
                    .setDuration(150).start()
                view.translationZ = if (hasFocus) 12f else 0f
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_movie, parent, false)
        // A width of 0 keeps the layout's own width; 120 dp at density 2.0 becomes 240 px.
        if (widthDp > 0) {
            val density = parent.resources.displayMetrics.density
            v.layoutParams.width = (widthDp * density).toInt()
        }
        return VH(v)
    }

    override fun onBindViewHolder(h: VH, position: Int) {
        val m = getItem(position)
        h.title.text = m.name
        // A missing, non-numeric or zero rating hides the badge; "7.46" shows as "★ 7.5".
        val rating = m.rating?.toDoubleOrNull()?.takeIf { it > 0 }
        h.badge.visibility = if (rating != null) View.VISIBLE else View.GONE
        if (rating != null) h.badge.text = "\u2605 %.1f".format(rating)
        h.poster.load(m.image.ifFilled()) {
            crossfade(250)
            placeholder(R.drawable.poster_placeholder)
            error(R.drawable.poster_placeholder)
        }
        // The listener is reset on every bind because holders are recycled, so each click reports
        // the item currently shown.
        h.itemView.setOnClickListener { onClick(m) }
    }
}
