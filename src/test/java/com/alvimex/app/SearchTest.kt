/*
 * Opens the search screen from the home's search button and waits until the catalogue has loaded.
 * It then types queries into the input and checks two things: the names in the results adapter,
 * and whether the empty-state view is shown. Each query is followed by 300 ms of main-looper time.
 */
package com.alvimex.app

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest : WithStubs() {
    @Test fun searchFindsMoviesAndSeriesIgnoringCaseAndAccentsFromTwoLetters() {
        val main = launch<MainActivity>().get()
        main.findViewById<View>(R.id.btn_search).performClick()
        // Launches SearchActivity with the intent that the search button started.
        val a = launch<SearchActivity>(main.started()).get()
        waitFor("the catalogue") { a.findViewById<View>(R.id.search_loading).visibility == View.GONE }
        val results = a.findViewById<RecyclerView>(R.id.search_results).adapter as MediaAdapter
        val empty = a.findViewById<View>(R.id.search_empty)
        fun search(q: String) { a.findViewById<EditText>(R.id.search_input).setText(q); idle(300) }

        search("ACAO")
        waitFor("the results") { results.currentList.map { it.name }.toSet() == setOf("Ação em Alto Mar", "Ação Tática") }
        search("a")
        // A single letter gives an empty list, yet the empty view stays hidden.
        waitFor("no results") { results.currentList.isEmpty() }
        assertEquals(View.GONE, empty.visibility)
        search("xyz")
        // This is checked right after the 300 ms idle, with no waitFor.
        assertEquals(View.VISIBLE, empty.visibility)
    }
}
