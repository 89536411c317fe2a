/*
 * Checks that resumed activities load the tracker's counter page into one 1x1 WebView at most once
 * every 120 s.
 */
package com.alvimex.app

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Instrumented so that the tracker's clock is Robolectric's, which idle() moves on.
@Config(instrumentedPackages = ["com.alvimex.app"])
class OnlineTrackerTest {
    @Test fun aResumedActivityGetsTheCounterPageAtMostOnceIn120s() {
        // The tracker is one per process; each test has a new Application, so it starts afresh.
        listOf("started" to false, "ultimoLoad" to 0L, "webView" to null).forEach { (f, v) ->
            OnlineTracker::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, v)
        }
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val wv = c.get().findViewById<android.view.View>(android.R.id.content).tree().filterIsInstance<WebView>().single()
        assertEquals(1, wv.layoutParams.width)
        assertEquals(1, wv.layoutParams.height)
        val first = shadowOf(wv).lastLoadDataWithBaseURL
        assertEquals("https://site.example/online", first.baseUrl)

        idle(60_000)
        c.pause().resume()
        // Only 60 s have passed, so the same load is still the latest.
        assertSame(first, shadowOf(wv).lastLoadDataWithBaseURL)
        idle(61_000)
        c.pause().resume()
        // 121 s have now passed, more than 120 s, so resuming loads the page again.
        assertNotSame(first, shadowOf(wv).lastLoadDataWithBaseURL)
    }
}
