/*
 * Opens a series from a home row and checks its season chips and the episode rows of the chosen
 * season. It then switches to season 2 and clicks its only episode. The intent that click starts
 * must carry a queue of all three episodes across both seasons, with INDEX pointing at the clicked
 * one.
 */
package com.alvimex.app

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A tall TV screen gives room to lay out every season and episode row, since childCount only
 * counts rows laid out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h2000dp-television")
class SeriesTest : WithStubs() {
    @Test fun seasonsAsChipsEpisodesOfTheChosenOneAndAnEpisodePlaysTheWholeQueue() {
        val main = launch<MainActivity>().get()
        waitFor("the series") { "Ação Tática" in main.root().texts() }
        main.row("Séries de Ação").item("Ação Tática").performClick()

        val a = launch<SeriesActivity>(main.started()).get()
        val seasons = a.findViewById<RecyclerView>(R.id.seasons_recycler)
        val episodes = a.findViewById<RecyclerView>(R.id.episodes_recycler)
        // Reads the title, duration and plot of each laid-out episode row.
        fun shown() = (0 until episodes.childCount).map { i ->
            listOf(R.id.episode_title, R.id.episode_duration, R.id.episode_plot).map { episodes.getChildAt(i).findViewById<TextView>(it).text.toString() }
        }
        waitFor("the seasons") { seasons.texts() == listOf("Temporada 1", "Temporada 2") && episodes.childCount == 2 }
        // The two durations are shown in different formats: "1 min" and "00:00:03".
        assertEquals(listOf(listOf("1. O Recrutamento", "1 min", "A equipe é formada."),
            listOf("2. A Emboscada", "00:00:03", "Uma armadilha no deserto.")), shown())

        seasons.item("Temporada 2").performClick()
        waitFor("the second season") { episodes.childCount == 1 }
        assertEquals(listOf(listOf("Episódio 1", "00:00:03", "A equipe volta ao campo.")), shown())
        episodes.getChildAt(0).performClick()

        // Takes the next started intent; `!!` fails the test if the click started nothing.
        val player = a.started()!!
        assertEquals(listOf("2001", "2002", "2101").map { ApiClient.getEpisodeUrl(it, "mp4") }, player.getStringArrayListExtra("URLS"))
        // Index 2 is episode 2101, the third in the queue, which is the one clicked.
        assertEquals(2, player.getIntExtra("INDEX", -1))
        assertEquals(TYPE_SERIES, player.getIntExtra("GTYPE", -1))
    }
}
