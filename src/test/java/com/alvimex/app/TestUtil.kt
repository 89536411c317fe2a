package com.alvimex.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.alvimex.stubs.Stubs
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

fun View.texts(): List<String> = tree().filterIsInstance<TextView>().map { it.text.toString() }

fun View.byText(text: String): TextView = tree().filterIsInstance<TextView>().first { it.text.toString() == text }

fun Activity.root(): View = window.decorView

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity

fun Activity.player(): Player = findViewById<PlayerView>(R.id.player_view).player!!

/** The card (list item) that shows [text] in a RecyclerView. */
fun RecyclerView.item(text: String): View = (0 until childCount).map { getChildAt(it) }.first { text in it.texts() }

/** The carousel under a home row's title. */
fun Activity.row(title: String): RecyclerView =
    (root().byText(title).parent.parent as View).tree().filterIsInstance<RecyclerView>().single()

inline fun <reified T : Activity> launch(intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(T::class.java, intent).setup()

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper until [cond] holds; the stubs and the app's own threads answer meanwhile. */
fun waitFor(what: String, cond: () -> Boolean) {
    repeat(250) { idle(40); if (cond()) return; Thread.sleep(20) }
    throw AssertionError("timed out waiting for $what")
}

/** isTv() reads the touchscreen feature: a TV (or a box) has none, a phone has one. */
fun device(tv: Boolean) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, !tv)

/** Runs each test against fresh stub servers, on a TV. */
abstract class WithStubs {
    lateinit var stubs: Stubs
    val app get() = RuntimeEnvironment.getApplication()

    @Before fun startStubs() {
        stubs = Stubs()
        device(tv = true)
        // Touch mode: no view takes focus by itself (on a TV, focus also selects chips and sections).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }
    @After fun stopStubs() = stubs.close()

    fun requested(path: String, header: String? = null, value: String? = null) = stubs.panel.pedidos
        .any { it.path == path && (header == null || it.headers[header] == value) }
}
