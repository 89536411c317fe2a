/*
 * Checks the gate that openMedia puts before a movie. On a phone a dialog appears: cancelling
 * starts nothing, even after delayed tasks run. The ad button starts MovieDetailsActivity with the
 * stream id at once, and starts a view intent only after a delay. On a TV, the details open
 * directly with no dialog.
 */
package com.alvimex.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdGateTest {
    /**
     * Id 7 lets the test check that the stream id travels in the details intent.
     */
    private val filme = Media(7, "Filme", null, null, true)

    private fun main(tv: Boolean): MainActivity {
        // The device type is set before the activity is built, so the screen is created for that
        // device.
        device(tv)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test fun onAPhoneOnlyTheAdButtonOpensTheMediaAndThenTheAdPage() {
        val main = main(tv = false)
        main.openMedia(filme)
        ShadowDialog.getLatestDialog().window!!.decorView.byText("CANCELAR").performClick()
        idle(1000)
        assertNull(shadowOf(main).nextStartedActivity)

        main.openMedia(filme)
        ShadowDialog.getLatestDialog().window!!.decorView.byText("ASSISTIR ANÚNCIO E LIBERAR").performClick()
        val details = shadowOf(main).nextStartedActivity
        assertEquals(MovieDetailsActivity::class.java.name, details.component?.className)
        assertEquals(7, details.getIntExtra("EXTRA_STREAM_ID", 0))
        // The ad page must not start together with the details; it comes only after idling 500 ms.
        assertNull(shadowOf(main).nextStartedActivity)
        idle(500)
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
    }

    @Test fun onATvTheMediaOpensAtOnce() {
        val main = main(tv = true)
        main.openMedia(filme)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(MovieDetailsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
