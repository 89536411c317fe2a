/*
 * Opens the channel grid through the Canais menu entry and plays channels from it. A channel with
 * servers makes the player request an HLS playlist and then a segment, each with the server's
 * Referer and Origin. The left key opens a channel panel, where picking another channel switches
 * the stream and title and hides the panel. A channel without servers gets its link from the
 * worker, which is passed to the player as URLS and GREFERER. When the worker fails, a toast
 * appears and nothing starts.
 */
package com.alvimex.app

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class ChannelTest : WithStubs() {
    private fun canais(): Pair<MainActivity, RecyclerView> {
        val main = launch<MainActivity>().get()
        // Clicking the menu entry switches the content list to the channel grid.
        main.root().byText("Canais").performClick()
        // Idling lets the grid lay out its children before they are looked up.
        idle()
        val grid = main.findViewById<RecyclerView>(R.id.main_content)
        // The grid keeps the order of the channel catalog.
        assertEquals(listOf("Notícias 24h", "Esporte Mais", "Clima Agora", "TV Regional Sul"),
            (grid.adapter as CanalAdapter).currentList.map { it.name })
        return main to grid
    }

    @Test fun aChannelPlaysItsFirstServerOverHlsWithItsHeadersAndThePlayerSwitchesChannels() {
        val (main, grid) = canais()
        grid.item("Notícias 24h").performClick()
        val player = launch<PlayerActivity>(main.started()).get()
        // A ".txt" link is played as HLS: its playlist, then a segment, each with the server's headers.
        waitFor("the first server's playlist and a segment") {
            listOf("/live/noticias24.txt", "/live/noticias24-0.mp3").all {
                requested(it, "Referer", "http://player.example/") && requested(it, "Origin", "http://player.example")
            }
        }

        // The left key is what opens the channel panel in the player.
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.channels_panel).visibility)
        // Idling lets the panel's list lay out its rows before one is clicked.
        idle()
        player.findViewById<RecyclerView>(R.id.channels_list).item("TV Regional Sul").performClick()
        waitFor("the other channel's playlist and a segment") { requested("/sul.m3u8") && requested("/sul-0.mp3") }
        assertEquals("TV Regional Sul", player.text(R.id.player_channel_name))
        assertEquals(View.GONE, player.findViewById<View>(R.id.channels_panel).visibility)
    }

    @Test fun aChannelWithoutServersGetsItsLinkFromTheWorkerOrAnError() {
        val (main, grid) = canais()
        grid.item("Esporte Mais").performClick()
        var intent: android.content.Intent? = null
        waitFor("the worker's link") { main.started()?.also { intent = it } != null }
        // The worker's link is returned relative to the stub panel, so the expected URL is built
        // from the panel's url.
        assertEquals(listOf(stubs.panel.url + "/live/esporte-mais.ts"), intent!!.getStringArrayListExtra("URLS"))
        assertEquals("http://esporte.example/", intent!!.getStringExtra("GREFERER"))

        grid.item("Clima Agora").performClick()
        waitFor("the error toast") { ShadowToast.getTextOfLatestToast() == "Erro: Não foi possível carregar o canal." }
        // A failed worker call starts no player.
        assertNull(main.started())
    }
}
