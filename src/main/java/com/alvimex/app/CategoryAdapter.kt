/*
 * Lists Category items, highlights the selected one and passes the chosen Category to
 * onCategoryClick on click or on focus. Unlike CategoriaAdapter, it moves the highlight itself
 * through select before the callback runs, so the caller does not have to report back. submitList
 * replaces the list and the selection together and then rebinds every row.
 */
package com.alvimex.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CategoryAdapter(private val onCategoryClick: (Category) -> Unit) :
    RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    private var selectedPosition = 0
    private var categories: List<Category> = emptyList()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val text: TextView = itemView.findViewById(R.id.category_name)
    }

    fun submitList(newList: List<Category>, selected: Int = 0) {
        categories = newList
        selectedPosition = selected
        notifyDataSetChanged()
    }

    // Atualiza a seleção visual sem disparar o callback.
    private fun select(newPos: Int) {
        val old = selectedPosition
        // If the position has not changed, nothing is redrawn, for example when focus lands on the
        // row that is already selected. The callback still runs afterwards.
        if (old == newPos) return
        selectedPosition = newPos
        notifyItemChanged(old)
        notifyItemChanged(newPos)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cat = categories[position]
        holder.text.text = cat.category_name
        holder.text.isSelected = position == selectedPosition
        holder.itemView.setOnClickListener {
            select(position)
            onCategoryClick(cat)
        }
        // Ao receber foco, seleciona a categoria correspondente
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            val pos = holder.bindingAdapterPosition
            if (hasFocus && pos != RecyclerView.NO_POSITION) {
                select(pos)
                onCategoryClick(categories[pos])
            }
        }
    }

    override fun getItemCount(): Int = categories.size
}
