package com.alvimex.app

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class SmokeTest {
    @Test fun opens() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        for (c in listOf(BrowseActivity::class.java, SearchActivity::class.java, MovieDetailsActivity::class.java, SeriesActivity::class.java)) {
            Robolectric.buildActivity(c).setup()
        }
        Robolectric.buildActivity(PlayerActivity::class.java, Intent().putStringArrayListExtra("URLS", arrayListOf("http://x.example/a.mp4"))).setup()
        assertEquals(1, 1)
    }
}
