/*
 * Starts the player from the first episode of series 201, whose queue holds three episode URLs,
 * and checks how saved progress follows playback. One test seeks through the episodes panel and
 * plays the queue to its end. The saved record follows each new episode and is gone after stopping
 * at the end. The other checks that the position is saved every 10 s and on stop. It also checks
 * that the next-episode hint appears only near the end of an episode.
 */
package com.alvimex.app

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class PlayerTest : WithStubs() {
    /**
     * Built the same way as the player's queue, so saved URLs can be compared with it directly.
     */
    private val urls by lazy { listOf("2001", "2002", "2101").map { ApiClient.getEpisodeUrl(it, "mp4") } }
    private fun saved() = ProgressStore.get(app, "series:201")

    /** The player of the series' first episode, started from the series screen. */
    private fun firstEpisode(): ActivityController<PlayerActivity> {
        val series = launch<SeriesActivity>(Intent(app, SeriesActivity::class.java).putExtra("EXTRA_SERIES_ID", 201)).get()
        val episodes = series.findViewById<RecyclerView>(R.id.episodes_recycler)
        // The series screen shows two episode rows while the queue holds three URLs.
        waitFor("the episodes") { episodes.childCount == 2 }
        episodes.getChildAt(0).performClick()
        return launch<PlayerActivity>(series.started())
    }

    @Test fun theEpisodesPanelSeeksAndProgressFollowsTheQueueToItsEnd() {
        val c = firstEpisode()
        val a = c.get()
        val p = a.player()
        // What the store holds each time an episode ends and the next one starts.
        val ends = mutableListOf<Pair<Int, String?>>()
        p.addListener(object : Player.Listener {
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                // On each automatic move to the next episode, stores the new index together with
                // the URL saved at that moment.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) ends += p.currentMediaItemIndex to saved()?.url
            }
        })

        // The down key opens the episodes panel.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.episodes_panel).visibility)
        idle()
        a.findViewById<RecyclerView>(R.id.episodes_carousel).getChildAt(1).performClick()
        assertEquals(1, p.currentMediaItemIndex)
        // Choosing an episode in the panel saves its URL at once, without waiting for the periodic
        // save.
        assertEquals(urls[1], saved()?.url)
        assertEquals(View.GONE, a.findViewById<View>(R.id.episodes_panel).visibility)

        waitFor("the end of the queue") { p.playbackState == Player.STATE_ENDED }
        // When the queue moves into its third item, the store already points at that item's URL.
        assertTrue(ends.toString(), 2 to urls[2] in ends)
        c.pause().stop()
        // Stopping after the queue has ended leaves no saved record.
        assertNull(saved())
    }

    @Test fun progressIsSavedEveryTenSecondsAndOnStopAndTheNextEpisodeIsAnnounced() {
        val c = firstEpisode()
        val a = c.get()
        val p = a.player()
        waitFor("playback") { p.isPlaying }
        // The ticker saves on every 20th tick (every 10 s), and only positions past the first 10 s.
        val saves = mutableListOf<Long>()
        // 60 steps of 500 ms cover 30 s of playback; only distinct saved positions are kept.
        repeat(60) { idle(500); saved()?.pos?.let { if (it !in saves) saves += it } }
        assertEquals(urls[0], saved()!!.url)
        assertEquals(2, saves.size)
        assertTrue("$saves", saves[0] in 10_001..20_000)
        // The two periodic saves are 10 s apart, within half a second.
        assertEquals(10_000.0, (saves[1] - saves[0]).toDouble(), 500.0)
        assertEquals(View.GONE, a.findViewById<View>(R.id.next_hint).visibility)

        c.pause().stop()
        // Stopping saves the exact current position, beyond the last periodic save.
        assertEquals(p.currentPosition, saved()!!.pos)
        assertTrue(saved()!!.pos > saves[1])

        // Seeks to 5 s before the end of the current episode, which shows the next-episode hint
        // after the player starts again.
        p.seekTo(p.duration - 5_000)
        c.start()
        idle()
        assertEquals("Próximo episódio em 6s", a.text(R.id.next_hint))
    }
}
