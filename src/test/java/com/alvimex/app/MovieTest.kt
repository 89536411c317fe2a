/*
 * Opens the Perseguição Noturna card from the Ação row, then waits for the details screen to fill
 * its info line, title and plot. Watch then starts the player, which must request that movie's mkv
 * stream.
 */
package com.alvimex.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h2000dp-television")
class MovieTest : WithStubs() {
    @Test fun aMovieCardShowsItsDetailsAndWatchPlaysTheMovieStream() {
        val main = launch<MainActivity>().get()
        waitFor("the movies") { "Perseguição Noturna" in main.root().texts() }
        main.row("Ação").item("Perseguição Noturna").performClick()

        val details = launch<MovieDetailsActivity>(main.started()).get()
        // The info line joins year, genres and rating with bullets, and it is filled
        // asynchronously, so the test waits for it.
        waitFor("the details") { details.text(R.id.detail_info) == "2019  •  Ação, Suspense  •  ★ 6.8" }
        assertEquals("Perseguição Noturna", details.text(R.id.detail_title))
        assertEquals("Uma noite de fuga pelas ruas da cidade.", details.text(R.id.detail_plot))
        details.findViewById<View>(R.id.btn_watch).performClick()

        launch<PlayerActivity>(details.started())
        waitFor("the movie stream") { requested("/movie/YOUR_USERNAME/YOUR_PASSWORD/102.mkv") }
    }
}
