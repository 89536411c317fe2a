/*
 * Keeps one shared WebView that follows the foreground activity. start registers lifecycle
 * callbacks once. Each resume moves the view into that activity's content root at 1x1 and resumes
 * it, and each pause pauses and detaches it. Page loads are throttled by ultimoLoad, so screen
 * changes within RELOAD_MS reuse the loaded page.
 */
package com.alvimex.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView

/**
 * Mantém uma WebView 1x1 quase invisível anexada à activity em primeiro plano,
 * carregando o script de contagem de visitantes da Amung Us (whos.amung.us) com a chave.
 */
object OnlineTracker {
    private const val KEY = "YOUR_AMUNG_KEY"
    private const val PAGE = "https://site.example/online"

    /**
     * Created lazily on first attach with the application context, so it is not tied to any one
     * activity.
     */
    private var webView: WebView? = null
    private var ultimoLoad = 0L
    /**
     * Prevents registering the lifecycle callbacks twice if start is called again.
     */
    private var started = false
    /** Não recarrega dentro desse intervalo. */
    private const val RELOAD_MS = 120_000L

    fun start(app: Application) {
        if (started) return
        started = true
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: Activity) = attach(a)
            override fun onActivityPaused(a: Activity) = detach()
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    /**
     * Any exception here is swallowed, which leaves the view unattached for that resume only.
     */
    private fun attach(a: Activity) { runCatching {
        val root = a.findViewById<android.view.ViewGroup>(android.R.id.content) ?: return
        val wv = webView ?: WebView(a.applicationContext).also {
            it.settings.javaScriptEnabled = true
            it.settings.domStorageEnabled = true
            it.isFocusable = false
            it.isFocusableInTouchMode = false
            it.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            it.alpha = 0.01f                              // essencialmente invisível
            CookieManager.getInstance().setAcceptThirdPartyCookies(it, true)
            webView = it
        }
        (wv.parent as? android.view.ViewGroup)?.removeView(wv)
        root.addView(wv, android.widget.FrameLayout.LayoutParams(1, 1))
        // Reverses the onPause done in detach; resumeTimers acts on all WebViews in the process.
        wv.onResume()
        wv.resumeTimers()
        carregar(wv)
    } }

    private fun detach() { runCatching {
        // Nothing to detach if no activity has resumed yet.
        val wv = webView ?: return
        wv.onPause()
        (wv.parent as? android.view.ViewGroup)?.removeView(wv)
    } }

    private fun carregar(wv: WebView) {
        val agora = System.currentTimeMillis()
        // Zero means never loaded. After a load at t=1000, a resume at t=60000 skips (59000 <
        // 120000), and one at t=130000 reloads.
        if (ultimoLoad != 0L && agora - ultimoLoad < RELOAD_MS) return
        ultimoLoad = agora
        // HTML mínimo: script de ping da Amung Us.
        val html = "<html><body><script async src=\"https://whos.amung.us/pingjs/?k=$KEY\"></script></body></html>"
        // The base URL gives the inline page an origin for its script and cookies.
        wv.loadDataWithBaseURL(PAGE, html, "text/html", "utf-8", null)
    }
}
