/*
 * Opens the first novela card on the home screen and checks that its chapters are listed in
 * numeric order. The continue button stays hidden until a saved chapter exists and the screen is
 * resumed. Continuing passes the whole four-chapter queue to the player, starting at the saved
 * chapter, and the player requests that chapter with the novela's Referer and Origin.
 */
package com.alvimex.app

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class NovelaTest : WithStubs() {
    @Test fun novelaCardListsChaptersInOrderAndPlaysTheWholeQueueFromTheSavedChapter() {
        // Uses a plain Robolectric build, so the novelas loaded from assets are the only content
        // the test needs.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // The row is the grandparent of its title text, and it holds a single RecyclerView of
        // cards.
        val row = main.root().byText("Novelas").parent.parent as View
        row.tree().filterIsInstance<RecyclerView>().single().getChildAt(0).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(NovelaActivity::class.java.name, intent.component?.className)

        val c = Robolectric.buildActivity(NovelaActivity::class.java, intent).setup()
        val a = c.get()
        val chapters = a.findViewById<RecyclerView>(R.id.chapters_recycler)
        // Capítulo 10 follows Capítulo 2, so the chapters are in numeric order; a text sort would
        // put 10 before 2.
        assertEquals(listOf("1. Capítulo 1", "2. Capítulo 2", "3. Capítulo 10", "4. Capítulo 11"),
            (0 until chapters.childCount).map { chapters.getChildAt(it).findViewById<android.widget.TextView>(R.id.episode_title).text.toString() })
        val continuar = a.findViewById<View>(R.id.btn_continue)
        assertEquals(View.GONE, continuar.visibility)

        val cap2 = "http://novela-api.example/video/amor-de-verao-cap-2.mp4"
        ProgressStore.save(a, ResumeItem("novela:amor-de-verao", TYPE_NOVELA, "Amor de Verão", null, cap2, "Capítulo 2", 60_000, 0, 1))
        // The saved progress shows on the button only after the screen is paused and resumed.
        c.pause().resume()
        assertEquals("Continuar: Capítulo 2", a.root().byText("Continuar: Capítulo 2").text.toString())
        continuar.performClick()

        val player = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals(4, player.getStringArrayListExtra("URLS")!!.size)
        assertEquals(cap2, player.getStringArrayListExtra("URLS")!![1])
        // INDEX is the saved chapter's position in the queue, 1 for the second chapter.
        assertEquals(1, player.getIntExtra("INDEX", -1))
        assertEquals(TYPE_NOVELA, player.getIntExtra("GTYPE", -1))

        // The novela's chapters have no referer/origin of their own: the novela headers go along.
        launch<PlayerActivity>(player)
        waitFor("the chapter with the novela headers") {
            requested("/video/amor-de-verao-cap-2.mp4", "Referer", "https://novela-api.example/") &&
                requested("/video/amor-de-verao-cap-2.mp4", "Origin", "https://novela-api.example")
        }
    }
}
