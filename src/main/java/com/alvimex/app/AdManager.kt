/*
 * Gates content behind an ad that opens AD_URL in an external viewer. On devices where `isTv()` is
 * true, both entry points skip the ad, and `showAdModal` calls `onSuccess` at once. Otherwise
 * `showAdModal` builds a dark dialog in code. Its confirm button dismisses the dialog, runs
 * `onSuccess` and then, 500 ms later on the main looper, launches the ad. Cancelling dismisses the
 * dialog without calling `onSuccess`. `abrirAnuncio` launches the ad directly with no dialog.
 */
package com.alvimex.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

object AdManager {
    private const val AD_URL = "https://uplcm.com/4/YOUR_AD_ZONE_ID"

    fun abrirAnuncio(activity: Activity) {
        if (activity.isTv()) return
        // Any exception from the launch, such as no installed app handling the view intent, is
        // swallowed, so callers never see a failure.
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(AD_URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {}
    }

    fun showAdModal(activity: Activity, onSuccess: () -> Unit) {
        if (activity.isTv()) { onSuccess(); return }

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A back press dismisses the dialog the same way CANCELAR does, so `onSuccess` is not
        // called.
        dialog.setCancelable(true)

        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 60, 60, 60)
            setBackgroundColor(Color.parseColor("#1E1E1E"))
        }

        layout.addView(TextView(activity).apply {
            text = "CONTEÚDO BLOQUEADO"
            setTextColor(Color.RED)
            textSize = 22f
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
        })

        layout.addView(TextView(activity).apply {
            text = "\nPara assistir a este conteúdo, assista a um anúncio rápido.\n"
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = android.view.Gravity.CENTER
        })

        layout.addView(Button(activity).apply {
            text = "ASSISTIR ANÚNCIO E LIBERAR"
            setBackgroundColor(Color.parseColor("#E50914"))
            setTextColor(Color.WHITE)
            setOnClickListener {
                // `onSuccess` runs before the ad launch, so the content is unlocked even if the
                // later launch fails. The launch is posted to run 500 ms after the dismissal
                // rather than immediately.
                dialog.dismiss()
                onSuccess()
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(AD_URL))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (_: Exception) {}
                }, 500)
            }
        })

        layout.addView(Button(activity).apply {
            text = "CANCELAR"
            setBackgroundColor(Color.DKGRAY)
            setTextColor(Color.WHITE)
            setOnClickListener { dialog.dismiss() }
        })

        dialog.setContentView(layout)
        dialog.show()
    }
}
