/*
 * Checks the start state: the WebView loads base_url with JavaScript and DOM storage on,
 * isFullScreen is "true" and the bars are hidden, and hideSystemUi with false shows them again. It
 * also checks that back steps through the WebView history before finishing the activity.
 */
package com.syretix.Moon

import android.view.KeyEvent
import android.view.View
import com.syretix.Moon.utils.hideSystemUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = AppHost()

    private fun barsHidden() = app.activity.window.decorView.systemUiVisibility and
        (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0

    private fun pressBack() {
        // A full down/up pair is sent, because Activity acts on the back key at key-up.
        app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun startShowsConfiguredWebViewLoadingBaseUrlInFullScreen() {
        assertEquals(app.activity.getString(R.string.base_url), shadowOf(app.webView).lastLoadedUrl)
        assertTrue(app.webView.settings.javaScriptEnabled)
        assertTrue(app.webView.settings.domStorageEnabled)
        assertEquals("true", app.activity.getString(R.string.isFullScreen))
        assertTrue(barsHidden())
        hideSystemUi(app.activity, false)
        assertFalse(barsHidden())
    }

    @Test
    fun backWalksTheWebViewHistoryThenFinishes() {
        // Two history entries allow one step back, so the second press has nothing left to go back
        // to and finishes the activity.
        shadowOf(app.webView).pushEntryToHistory("https://example.com/a")
        shadowOf(app.webView).pushEntryToHistory("https://example.com/b")
        pressBack()
        assertEquals(1, shadowOf(app.webView).goBackInvocations)
        assertFalse(app.activity.isFinishing)
        pressBack()
        assertTrue(app.activity.isFinishing)
    }
}
