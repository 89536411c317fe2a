/*
 * Runs BrowseActivity for movies on a TV configuration against the stub panel from WithStubs. One
 * test checks that the chip of the requested category is selected, that the grid and count follow
 * the chosen chip, and that an empty category shows a status text instead of items. The other
 * checks that a server error and an invalid answer reach the browse, series and movie screens as
 * their own error texts.
 */
package com.alvimex.app

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class BrowseTest : WithStubs() {
    /**
     * The category id is passed as a string, as the see-all button in HomeTest also sends it.
     */
    private fun browse(category: String) = launch<BrowseActivity>(
        Intent(app, BrowseActivity::class.java).putExtra("IS_MOVIE", true).putExtra("CATEGORY_ID", category)).get()

    @Test fun chipsSelectTheWantedCategoryAndTheGridShowsTheChosenOne() {
        val a = browse("2")
        val grid = a.findViewById<RecyclerView>(R.id.browse_grid).adapter as MediaAdapter
        // Loading is asynchronous, so the grid is polled until it holds the expected category.
        waitFor("the category") { grid.currentList.map { it.name } == listOf("Casamento às Avessas") }
        assertEquals("1 títulos", a.text(R.id.browse_count))
        val chips = a.findViewById<RecyclerView>(R.id.browse_chips)
        // The empty Documentários category still gets a chip here, unlike on the home screen.
        assertEquals(listOf("Ação", "Comédia", "Documentários"), chips.texts())
        assertTrue(chips.byText("Comédia").isSelected)

        chips.item("Ação").performClick()
        // Selecting a chip reloads the grid and moves the selection, so only one chip is selected
        // at a time.
        waitFor("another category") { grid.currentList.map { it.name } == listOf("Ação em Alto Mar", "Perseguição Noturna") }
        assertEquals("2 títulos", a.text(R.id.browse_count))
        assertTrue(chips.byText("Ação").isSelected)
        assertFalse(chips.byText("Comédia").isSelected)

        chips.item("Documentários").performClick()
        waitFor("the empty status") { a.text(R.id.browse_status) == "Nenhum item nesta categoria." }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.browse_status).visibility)
    }

    @Test fun aServerErrorAndAnInvalidAnswerReachTheScreens() {
        // Makes the stub panel answer with status 500; it is cleared before the invalid-answer
        // case so that the two cases do not mix.
        stubs.panel.falha = 500
        val a = browse("1")
        waitFor("the error status") { a.text(R.id.browse_status) == "Erro: Erro no servidor: 500" }

        stubs.panel.falha = null
        stubs.panel.invalido = true
        val series = launch<SeriesActivity>(Intent(app, SeriesActivity::class.java).putExtra("EXTRA_SERIES_ID", 201)).get()
        waitFor("the series error") { series.text(R.id.series_plot) == "Erro: Resposta inválida" }
        val movie = launch<MovieDetailsActivity>(Intent(app, MovieDetailsActivity::class.java).putExtra("EXTRA_STREAM_ID", 101)).get()
        // The movie screen reports its error on the watch button rather than in a status view.
        waitFor("the movie error") { movie.text(R.id.btn_watch) == "Erro ao carregar" }
    }
}
