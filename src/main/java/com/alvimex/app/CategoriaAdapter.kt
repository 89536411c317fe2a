/*
 * Shows text categories, marks the selected one and calls onClick with the position when a row is
 * clicked or gains focus. The highlight does not move on its own. The caller must call
 * setSelected, which redraws only the old and new rows. The selection starts at 0, so the first
 * row is marked until told otherwise.
 */
package com.alvimex.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CategoriaAdapter(private val onClick: (Int) -> Unit) :
    RecyclerView.Adapter<CategoriaAdapter.VH>() {

    private var lista: List<String> = emptyList()
    private var selecionado = 0

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val txt: TextView = v.findViewById(R.id.txt_categoria)
    }

    fun submit(novaLista: List<String>) {
        lista = novaLista
        notifyDataSetChanged()
    }

    fun setSelected(index: Int) {
        val old = selecionado
        selecionado = index
        if (old in lista.indices) notifyItemChanged(old)
        if (index in lista.indices) notifyItemChanged(index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_categoria, parent, false))

    override fun onBindViewHolder(h: VH, position: Int) {
        h.txt.text = lista[position]
        h.txt.isSelected = position == selecionado
        h.txt.setOnClickListener { onClick(position) }
        // Ao receber foco, seleciona a categoria
        h.txt.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && h.bindingAdapterPosition != RecyclerView.NO_POSITION) {
                // Uses the live adapter position, which skips rows marked NO_POSITION while they
                // are detached or waiting to be rebound.
                onClick(h.bindingAdapterPosition)
            }
        }
    }

    override fun getItemCount() = lista.size
}
