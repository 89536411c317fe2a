/*
 * Launches MainActivity on a tall TV screen against the stub panel. It checks that each non-empty
 * category gets a carousel next to the Novelas row. It also checks that the hero's plot comes from
 * a get_vod_info request for movie 101, and that see-all opens BrowseActivity for the series
 * category with id 10. Other tests check that Continuar assistindo resumes a saved queue at the
 * saved item and position, and that a row loads its cards in pages of 30.
 */
package com.alvimex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h2000dp-television")
class HomeTest : WithStubs() {
    /**
     * The carousels arrive asynchronously, so the home is ready only when all four category titles
     * are shown.
     */
    private fun home() = launch<MainActivity>().get().also { m ->
        waitFor("the carousels") { m.root().texts().containsAll(listOf("Ação", "Comédia", "Séries de Ação", "Drama")) }
    }

    @Test fun homeHasACarouselPerCategoryTheHeroPlotAndSeeAll() {
        val main = home()
        assertTrue(main.root().texts().containsAll(listOf("Ação em Alto Mar", "Perseguição Noturna", "Casamento às Avessas", "Ação Tática", "Laços de Família", "Novelas", "Amor de Verão")))
        // Documentários has no items, so no carousel is added for it.
        assertFalse("Documentários" in main.root().texts())
        waitFor("the hero's plot") { main.text(R.id.hero_plot) == "Um capitão enfrenta piratas para salvar a tripulação." }
        assertTrue(stubs.panel.pedidos.any { it.query!!.endsWith("action=get_vod_info&vod_id=101") })

        (main.root().byText("Séries de Ação").parent as android.view.View).tree().first { it.id == R.id.row_see_all }.performClick()
        val browse = main.started()!!
        assertEquals(BrowseActivity::class.java.name, browse.component?.className)
        assertFalse(browse.getBooleanExtra("IS_MOVIE", true))
        assertEquals("10", browse.getStringExtra("CATEGORY_ID"))
    }

    @Test fun continueWatchingResumesTheSavedItemOfTheSavedQueueAtTheSavedPosition() {
        // Saves a queue of three episodes under group series:201, with the resume record on the
        // second item, at 42 s of 120 s.
        val fila = listOf("2001", "2002", "2101").map { PlayItem(ApiClient.getEpisodeUrl(it, "mp4"), "Ação Tática • $it", null) }
        ProgressStore.saveQueue(app, "series:201", fila)
        ProgressStore.save(app, ResumeItem("series:201", TYPE_SERIES, "Ação Tática", null, fila[1].url, fila[1].name, 42_000, 120_000, 1))
        val main = home()
        main.row("Continuar assistindo").item("Ação Tática").performClick()

        val intent = main.started()!!
        assertEquals(fila.map { it.url }, intent.getStringArrayListExtra("URLS"))
        val player = org.robolectric.Robolectric.buildActivity(PlayerActivity::class.java, intent).create().get().player()
        // The player opened from the card starts on the saved item and at the saved position.
        assertEquals(1, player.currentMediaItemIndex)
        assertEquals(42_000, player.currentPosition)
        waitFor("the saved episode's stream") { requested("/series/YOUR_USERNAME/YOUR_PASSWORD/2002.mp4") }
    }

    @Test fun aRowShows30CardsThenThe30NextWhenScrolledToItsEnd() {
        // Saves 45 movie records with growing ts, so the row has more cards than one page holds.
        repeat(45) { ProgressStore.save(app, ResumeItem("movie:$it", TYPE_MOVIE, "Filme $it", null, "u$it", "Filme $it", 0, 0, it.toLong())) }
        val row = home().row("Continuar assistindo")
        assertEquals(30, row.adapter!!.itemCount)
        // Reaching the last card of the first page loads the remaining 15.
        row.scrollToPosition(29)
        waitFor("the next page") { row.adapter!!.itemCount == 45 }
    }
}
