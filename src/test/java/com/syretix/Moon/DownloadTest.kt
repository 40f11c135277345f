/*
 * Drives the WebView's download listener under Robolectric and checks what follows: the
 * DownloadManager request, the toasts, the completion dialog and the intent its buttons start, the
 * browser fallback, the permission request on older SDKs, and the release of the receiver. A
 * completion is simulated by marking the shadow request successful, then either advancing the main
 * looper so DownloadTracker's polling sees it or broadcasting ACTION_DOWNLOAD_COMPLETE. Each test
 * gets a fresh AppHost.
 */
package com.syretix.Moon

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.util.Pair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * This block must stay above the app field: Kotlin runs init blocks and property initializers
     * in textual order, so the storage root is set before MainActivity starts.
     */
    init {
        // As on a device, the public Download folder lies in the external storage root (the host
        // keeps the two apart).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath())
    }

    private val app = AppHost()
    private val downloads = app.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /** As the app's process does, each activity lets go of DownloadTracker when it ends. */
    @After
    fun closeApp() {
        // A test that destroyed the activity itself is not destroyed a second time.
        if (!app.activity.isDestroyed) app.controller.destroy()
    }

    /**
     * Calls the listener that the screen set on the WebView directly, with the user agent "UA" and
     * a content length of 2048.
     */
    private fun startDownload(url: String?, contentDisposition: String?, mimeType: String) =
        shadowOf(app.webView).downloadListener.onDownloadStart(url, "UA", contentDisposition, mimeType, 2048)

    /**
     * The download that the listener enqueued, reported successful, seen by DownloadTracker's polling
     * or by its receiver; returns the dialog that follows.
     */
    private fun finishDownload(broadcast: Boolean = false): AlertDialog {
        // Shadow requests are numbered from 0 in the order they were enqueued, so the newest one
        // is requestCount - 1. For example, after two startDownload calls the id is 1.
        val id = shadowOf(downloads).requestCount - 1L
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        if (broadcast) {
            app.activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            app.idle()
        } else {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        // The latest dialog is returned without checking that it is a new one; click asserts that
        // it is showing.
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun click(dialog: AlertDialog, button: Int) {
        assertTrue(dialog.isShowing)
        dialog.getButton(button).performClick()
        // Idling runs the work that the click posted before the test looks at started activities
        // or toasts.
        app.idle()
    }

    @Test
    fun downloadIsEnqueuedUnderItsContentDispositionNameAndOffersInstall() {
        startDownload("https://example.com/get?id=7", "attachment; filename=\"moon.apk\"", "application/octet-stream")
        assertEquals("开始下载文件...", ShadowToast.getTextOfLatestToast())
        val request = shadowOf(downloads).getRequest(0)
        // The name comes from the quoted Content-Disposition filename, because the URL's last
        // segment, "get", has no dot.
        assertEquals("moon.apk", shadowOf(request).destination.lastPathSegment)
        assertEquals("application/octet-stream", shadowOf(request).mimeType)
        assertTrue(shadowOf(request).requestHeaders.contains(Pair.create("User-Agent", "UA")))

        // For an .apk, the positive button starts an install ACTION_VIEW on a content URI from the
        // app's FileProvider, with read permission granted.
        click(finishDownload(), AlertDialog.BUTTON_POSITIVE)
        val install = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.syretix.Moon.fileprovider", install.data!!.authority)
        assertTrue(install.data!!.path!!.endsWith("/moon.apk"))
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun finishedFileOpensWithItsMimeTypeOrIsLeftForLater() {
        startDownload("https://example.com/files/report.pdf", null, "application/pdf")
        // A download that outlasts DownloadTracker's polling is still seen by its receiver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        click(finishDownload(broadcast = true), AlertDialog.BUTTON_POSITIVE)
        val open = shadowOf(app.activity).nextStartedActivity
        assertEquals("application/pdf", open.type)
        assertTrue(open.data!!.path!!.endsWith("/report.pdf"))

        startDownload("https://example.com/files/notes.txt", null, "text/plain")
        // The negative button starts nothing, and only a toast follows.
        click(finishDownload(), AlertDialog.BUTTON_NEGATIVE)
        assertNull(shadowOf(app.activity).nextStartedActivity)
        assertEquals("文件已保存到下载文件夹", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedDownloadOpensTheBrowserAndNullUrlFails() {
        // DownloadManager.Request accepts only http and https, so an ftp URL is not enqueued. The
        // URL is handed to ACTION_VIEW instead.
        startDownload("ftp://example.com/a.zip", null, "application/zip")
        assertEquals(0, shadowOf(downloads).requestCount)
        val browser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("ftp://example.com/a.zip", browser.dataString)
        assertEquals("正在打开浏览器下载...", ShadowToast.getTextOfLatestToast())

        // A null URL ends in a failure toast rather than a thrown exception.
        startDownload(null, null, "application/zip")
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun missingStoragePermissionIsAskedFor() {
        val sdk = Build.VERSION.SDK_INT
        // Setting Android 9 makes hasStoragePermission require WRITE_EXTERNAL_STORAGE, which this
        // app does not hold. The finally block restores the real level for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            startDownload("https://example.com/a.zip", null, "application/zip")
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals(0, shadowOf(downloads).requestCount)
        assertEquals("需要存储权限才能下载", ShadowToast.getTextOfLatestToast())
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(app.activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun destroyingTheActivityLetsGoOfTheDownloadReceiver() {
        startDownload("https://example.com/a.zip", null, "application/zip")
        val complete = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // The receiver is looked up on the Application, where DownloadTracker registers it.
        assertTrue(shadowOf(app.activity.application).hasReceiverForIntent(complete))
        app.controller.destroy()
        assertFalse(shadowOf(app.activity.application).hasReceiverForIntent(complete))
    }
}
