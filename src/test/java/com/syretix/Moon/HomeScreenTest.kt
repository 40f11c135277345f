/*
 * Checks the WebViewClient and WebChromeClient that the home screen puts on the shared WebView by
 * calling their callbacks directly. A link with a non-web scheme opens an installed app only after
 * a touch on the WebView, and only within a time window that is wider for payment schemes. Without
 * a touch, the link is swallowed silently; with a touch but no app, a toast shows. Other tests
 * cover the welcome-banner script on returning to the base URL and the full-screen video view.
 */
package com.syretix.Moon

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val app = AppHost()
    /**
     * This is a getter, so each use reads the client currently set on the WebView.
     */
    private val client get() = app.webView.webViewClient

    private fun touch() {
        // A single ACTION_DOWN at (1, 1) with zero timestamps stands in for a user touch; no
        // ACTION_UP is sent.
        app.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    }

    @Test
    fun ordinaryLinksLoadInTheWebView() {
        // Returning false means the WebView loads these web, file, data and about URLs itself.
        listOf("https://example.com/a", "http://x.org", "file:///sdcard/a.html", "data:text/html,hi", "about:blank")
            .forEach { assertFalse(it, client.shouldOverrideUrlLoading(app.webView, navigation(it))) }
    }

    @Test
    fun deepLinkAfterTouchOpensTheAppThatHandlesIt() {
        val url = "weixin://dl/business/?t=abc"
        app.installAppFor(url)
        touch()
        assertTrue(client.shouldOverrideUrlLoading(app.webView, navigation(url)))
        val started = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(url, started.dataString)
        // The last load is still the base URL, so the WebView itself never navigated to the deep
        // link.
        assertEquals(app.activity.getString(R.string.base_url), shadowOf(app.webView).lastLoadedUrl)

        app.installAppFor("zxing://scan/")
        assertTrue(client.shouldOverrideUrlLoading(app.webView, navigation("intent://scan/#Intent;scheme=zxing;end")))
        assertEquals("zxing://scan/", shadowOf(app.activity).nextStartedActivity.dataString)
    }

    @Test
    fun deepLinkAfterTouchWithNoAppToastsNotInstalled() {
        touch()
        // Returning true keeps the WebView from loading the link, even though no app takes it.
        assertTrue(client.shouldOverrideUrlLoading(app.webView, navigation("market://details?id=x")))
        assertNull(shadowOf(app.activity).nextStartedActivity)
        assertEquals("应用未安装", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deepLinkThePageFiresByItselfIsBlocked() {
        val url = "intent://scan/#Intent;scheme=zxing;end"
        app.installAppFor("zxing://scan/")
        // With no touch first, the link is consumed, but nothing starts and no toast shows.
        assertTrue(client.shouldOverrideUrlLoading(app.webView, navigation(url)))
        assertNull(shadowOf(app.activity).nextStartedActivity)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    // Instrumenting the app's classes puts DeepLinkHandler's clock on the host's, which idleFor moves.
    @Config(instrumentedPackages = ["com.syretix.Moon"])
    @Test
    fun paymentSchemesKeepAWiderWindowAfterTheTouch() {
        val payment = "alipays://platformapi/startapp?appId=1"
        val other = "taobao://item?id=1"
        app.installAppFor(payment)
        app.installAppFor(other)
        touch()
        // In this trace, at 3000 ms after the touch the taobao link is refused while the alipays
        // link still starts. At 4500 ms, a second alipays attempt is refused as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertTrue(client.shouldOverrideUrlLoading(app.webView, navigation(other)))
        assertNull(shadowOf(app.activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(app.webView, navigation(payment)))
        assertEquals(payment, shadowOf(app.activity).nextStartedActivity.dataString)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(client.shouldOverrideUrlLoading(app.webView, navigation(payment)))
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }

    @Test
    fun returningToTheBaseUrlHidesTheWelcomeBanner() {
        val base = app.activity.getString(R.string.base_url)
        val web = shadowOf(app.webView)
        client.onPageStarted(app.webView, base, null)
        client.onPageFinished(app.webView, base)
        assertNull("first visit shows the banner", web.lastEvaluatedJavascript)
        client.onPageStarted(app.webView, "$base?page=2", null)
        client.doUpdateVisitedHistory(app.webView, base, true)
        assertNull("other URLs and reloads leave it", web.lastEvaluatedJavascript)

        val hides = listOf<() -> Unit>(
            { client.onPageStarted(app.webView, base, null) },
            { client.onPageFinished(app.webView, base) },
            { client.doUpdateVisitedHistory(app.webView, base, false) },
        )
        // A marker script runs before each callback, so lastEvaluatedJavascript shows whether that
        // callback itself ran the hider. After the visit to ?page=2, each of these base-URL
        // callbacks hides the banner.
        hides.forEach { callback ->
            app.webView.evaluateJavascript("marker", null)
            callback()
            assertTrue(web.lastEvaluatedJavascript.contains("document.querySelector('.welcome')"))
        }
    }

    @Test
    fun fullScreenVideoLiesOverTheDecorViewUntilHidden() {
        val video = View(app.activity)
        val chrome = app.webView.webChromeClient!!
        // The custom view is attached straight to the decor view, and hiding it detaches it again,
        // leaving its parent null.
        chrome.onShowCustomView(video, null)
        assertSame(app.activity.window.decorView, video.parent)
        chrome.onHideCustomView()
        assertNull(video.parent)
    }
}
