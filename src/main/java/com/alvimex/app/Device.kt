/*
 * Decides whether the device is treated as a TV and locks the activity's orientation to match.
 */
package com.alvimex.app

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration

fun Context.isTv(): Boolean {
    val ui = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    // A device counts as a TV in television UI mode or when it reports no touchscreen, so
    // touchless boxes outside TV mode count too.
    return ui.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
}

// TV fica em paisagem; celular/tablet fica em retrato, com paisagem pelo sensor no player
fun Activity.travarOrientacao(player: Boolean = false) {
    requestedOrientation = when {
        isTv() -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        player -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
