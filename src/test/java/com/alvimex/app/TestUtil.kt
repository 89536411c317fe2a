package com.alvimex.app

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

fun View.texts(): List<String> = tree().filterIsInstance<TextView>().map { it.text.toString() }

fun View.byText(text: String): TextView = tree().filterIsInstance<TextView>().first { it.text.toString() == text }

fun Activity.root(): View = window.decorView

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** isTv() reads the touchscreen feature: a TV (or a box) has none, a phone has one. */
fun device(tv: Boolean) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, !tv)
