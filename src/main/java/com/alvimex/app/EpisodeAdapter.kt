/*
 * Shows EpisodeItem values as rows inflated from item_episode, with a title, an optional plot and
 * duration, and a thumbnail loaded by Coil. Diffing matches rows by id, then compares them by full
 * equality. Each row click passes its bound item to onClick.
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

import coil.Coil
import coil.request.ImageRequest

class EpisodeAdapter(
    private val onClick: (EpisodeItem) -> Unit
) : ListAdapter<EpisodeItem, EpisodeAdapter.VH>(object : DiffUtil.ItemCallback<EpisodeItem>() {
    /**
     * Rows match by id alone, so an edited episode updates in place instead of being removed and
     * reinserted.
     */
    override fun areItemsTheSame(a: EpisodeItem, b: EpisodeItem) = a.id == b.id
    /**
     * Data-class equality covers every field, info included, so any difference rebinds the row.
     */
    override fun areContentsTheSame(a: EpisodeItem, b: EpisodeItem) = a == b
}) {

    /** Capa usada quando o episódio não tem miniatura própria. */
    var fallbackImage: String? = null

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val thumb: ImageView = v.findViewById(R.id.episode_thumb)
        val title: TextView = v.findViewById(R.id.episode_title)
        val plot: TextView = v.findViewById(R.id.episode_plot)
        val duration: TextView = v.findViewById(R.id.episode_duration)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_episode, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(h: VH, position: Int) {
        val ep = getItem(position)
        h.title.text = ep.displayTitle()
        h.plot.text = ep.plot() ?: ""
        // Only null hides the plot, so an empty string leaves the view visible.
        h.plot.visibility = if (ep.plot() == null) View.GONE else View.VISIBLE
        h.duration.text = ep.duration()
        h.duration.visibility = if (ep.duration() != null) View.VISIBLE else View.GONE

        // The episode's own thumb wins. fallbackImage is read at bind time, so changing it reaches
        // only rows bound afterwards.
        val url = ep.thumb() ?: fallbackImage.ifFilled()
        Coil.imageLoader(h.thumb.context).enqueue(ImageRequest.Builder(h.thumb.context)
            .data(url)
            .target(h.thumb)
            .crossfade(200)
            .placeholder(R.drawable.poster_placeholder)
            .error(R.drawable.poster_placeholder)
            .build())

        h.itemView.setOnClickListener { onClick(ep) }
    }
}
