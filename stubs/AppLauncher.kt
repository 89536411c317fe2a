// The app's start in its host, and only the host's part: starts the stub servers, launches
// MainActivity under Robolectric on a TV-sized screen, lets the home load from the stubs, prints the
// texts on screen (scrolling down the home) and writes a screenshot to target/home.png. Not a test: `mvn test` leaves it out
// (see README for the command that runs it).
package com.alvimex.stubs

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvimex.app.MainActivity
import com.alvimex.app.R
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test fun run() = Stubs().use {
        // A TV reports no touchscreen.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
        Robolectric.buildActivity(MainActivity::class.java).setup().get().let { main ->
            repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
            val root = main.window.decorView
            fun textos(v: View): List<String> = when {
                !v.isShown -> emptyList()
                v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
                v is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
                else -> emptyList()
            }
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File("target/home.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/home.png")
            // The rest of the home, a screen at a time.
            val lista = main.findViewById<RecyclerView>(R.id.main_content)
            val vistos = LinkedHashSet<String>()
            repeat(8) {
                vistos += textos(root)
                lista.scrollBy(0, lista.height)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            vistos.forEach { println(it) }
        }
    }
}
