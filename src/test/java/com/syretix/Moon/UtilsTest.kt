/*
 * Tests the helpers: file detection by extension, deep-link naming and app lookup, the
 * welcome-banner scripts, DownloadTracker's test receiver, and the steps of choosing a download's
 * file name.
 */
package com.syretix.Moon

import android.content.Intent
import com.syretix.Moon.presentation.home.chooseBetterFileName
import com.syretix.Moon.presentation.home.extractFileNameFromUrl
import com.syretix.Moon.presentation.home.parseContentDispositionFilename
import com.syretix.Moon.utils.DownloadConstants
import com.syretix.Moon.utils.DownloadTracker
import com.syretix.Moon.utils.canHandleDeepLink
import com.syretix.Moon.utils.getAppNameFromDeepLink
import com.syretix.Moon.utils.injectWelcomeHideCSS
import com.syretix.Moon.utils.safeHideWelcome
import com.syretix.Moon.utils.simpleHideWelcome
import com.syretix.Moon.utils.ultraFastHideWelcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    @Test
    fun downloadableFilesAreToldByExtensionInThePathOrQuery() {
        // Extension matching ignores case (.APK) and also looks in the query string
        // (f=report.pdf).
        assertTrue(DownloadConstants.isDownloadableFile("https://example.com/app.APK"))
        assertTrue(DownloadConstants.isDownloadableFile("https://example.com/view?f=report.pdf"))
        assertFalse(DownloadConstants.isDownloadableFile("https://example.com/page"))
        // A dotted host such as moon.app does not count as a file.
        assertFalse(DownloadConstants.isDownloadableFile("https://moon.app/page"))
    }

    @Test
    fun deepLinksAreNamedAndCheckedForAnApp() {
        // Scheme lookup ignores case, and an unknown scheme such as zoom falls back to "External
        // App".
        assertEquals("Alipay", getAppNameFromDeepLink("ALIPAYS://platformapi"))
        assertEquals("CMB Bank", getAppNameFromDeepLink("cmblife://pay"))
        assertEquals("Google Play Store", getAppNameFromDeepLink("market://details?id=x"))
        assertEquals("External App", getAppNameFromDeepLink("zoom://join"))

        val app = AppHost()
        // canHandleDeepLink only queries the package manager: it turns true once an app is
        // installed for weixin, and it starts nothing.
        assertFalse(canHandleDeepLink(app.activity, "weixin://dl"))
        app.installAppFor("weixin://dl")
        assertTrue(canHandleDeepLink(app.activity, "weixin://dl"))
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }

    @Test
    fun welcomeHidersRunTheirScriptsInThePage() {
        val webView = AppHost().webView
        val hiders = mapOf<String, () -> Unit>(
            "getElementById('welcome')" to webView::simpleHideWelcome,
            "'.landing'" to webView::ultraFastHideWelcome,
            "display: none !important" to webView::injectWelcomeHideCSS,
            "Used CSS injection method" to webView::safeHideWelcome,
        )
        // Each hider is matched by a fragment of the script it evaluates.
        hiders.forEach { (script, hide) ->
            hide()
            assertTrue(script, shadowOf(webView).lastEvaluatedJavascript.contains(script))
        }
    }

    @Test
    fun testBroadcastReceiverIsLetGoAfterFiveSeconds() {
        val app = AppHost()
        val tick = Intent(Intent.ACTION_TIME_TICK)
        // The test receiver listens for ACTION_TIME_TICK and is unregistered once five seconds of
        // looper time have passed.
        DownloadTracker.testBroadcastReceiver(app.activity)
        assertTrue(shadowOf(app.activity.application).hasReceiverForIntent(tick))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(shadowOf(app.activity.application).hasReceiverForIntent(tick))
    }

    @Test
    fun contentDispositionNamesLoseTheirPathParts() {
        // Anything before the last / or \ is cut, and the parameter name matches in any case. A
        // name made only of parent steps, a header without filename=, and null all give null.
        assertEquals("moon.apk", parseContentDispositionFilename("attachment; filename=\"moon.apk\""))
        assertEquals("moon.apk", parseContentDispositionFilename("attachment; FILENAME=dir/sub\\moon.apk"))
        assertNull(parseContentDispositionFilename("attachment; filename=\"../..\""))
        assertNull(parseContentDispositionFilename("inline"))
        assertNull(parseContentDispositionFilename(null))
    }

    @Test
    fun urlFileNamesNeedADotAndNoParentStep() {
        // The query is dropped. A trailing slash, a last segment without a dot, and a ".." segment
        // all give null.
        assertEquals("moon.apk", extractFileNameFromUrl("https://example.com/dl/moon.apk?v=2"))
        assertNull(extractFileNameFromUrl("https://example.com/dl/"))
        assertNull(extractFileNameFromUrl("https://example.com/dl/download"))
        assertNull(extractFileNameFromUrl("https://example.com/dl/.."))
    }

    @Test
    fun betterFileNameFollowsThePriorities() {
        val url = "https://example.com/get.apk?id=1"
        // The cases show the order: a Content-Disposition name with an extension wins (a.apk). One
        // without an extension falls back to the first argument (b.zip). With no first argument,
        // c.bin takes the URL's .apk extension to become c.apk. With nothing better, "download"
        // stays as it is.
        assertEquals("a.apk", chooseBetterFileName("b.zip", "c.bin", url, "attachment; filename=a.apk"))
        assertEquals("b.zip", chooseBetterFileName("b.zip", "c.bin", url, "attachment; filename=noext"))
        assertEquals("c.apk", chooseBetterFileName(null, "c.bin", url, null))
        assertEquals("download", chooseBetterFileName(null, "download", "https://example.com/get", null))
    }
}
