package com.alvimex.app

/**
 * Uma "linha" da página Início. Ou a faixa de destaque
 * [Hero] (rotação automática) ou um [Carousel] de cartas com "Ver todos".
 */
sealed class HomeRow {
    /**
     * Highlights the hero rotates through. An empty list shows nothing.
     */
    data class Hero(val items: List<Media>) : HomeRow()
    /** [categoryId] não nulo → "Ver todos"; null = sem "Ver todos". */
    data class Carousel(
        val title: String,
        val items: List<Media>,
        val categoryId: String? = null,
        val isMovie: Boolean = true
    ) : HomeRow()
}
