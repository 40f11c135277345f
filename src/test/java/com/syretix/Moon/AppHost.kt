package com.syretix.Moon

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** MainActivity started by the host as a user starts it, and the WebView its screen shows. */
class AppHost {
    /**
     * setup() takes the activity through create, start and resume before any test looks at it.
     */
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val webView: WebView

    init {
        // Composition and other posted work run only when the main looper idles, so the views
        // exist only after this.
        idle()
        // This relies on the screen putting the WebView as the first child of the host view that
        // setContent adds.
        val host = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        webView = host.getChildAt(0) as WebView
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Installs an app whose activity takes links of url's scheme from a browser. */
    fun installAppFor(url: String) {
        val scheme = Uri.parse(url).scheme!!
        val component = ComponentName("some.$scheme", "Main")
        val links = IntentFilter(Intent.ACTION_VIEW).apply {
            // Implicit intents resolve only against filters with CATEGORY_DEFAULT, so without it
            // the installed app would never be found.
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme(scheme)
        }
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(component, links)
        }
    }
}

/** A main-frame navigation to url, as the WebView engine hands it to shouldOverrideUrlLoading. */
fun navigation(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
