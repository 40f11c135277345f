package com.syretix.Moon.utils

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log

private const val TAG = "DownloadUtils"
private const val STORAGE_PERMISSION_REQUEST_CODE = 1001

/**
 * Whether the app may save into the public Download folder: WRITE_EXTERNAL_STORAGE is needed only
 * before Android 10.
 */
fun hasStoragePermission(activity: Activity): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
        activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

fun requestStoragePermissionIfNeeded(activity: Activity) {
    // From Android 10 on this never asks, because hasStoragePermission is then always true.
    if (!hasStoragePermission(activity)) {
        activity.requestPermissions(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            STORAGE_PERMISSION_REQUEST_CODE
        )
    }
}

/**
 * Hands the URL to the system DownloadManager, saved as fileName in the public Download folder, and
 * has DownloadTracker report its completion. Returns false when the download could not be enqueued.
 */
fun downloadFile(
    activity: Activity,
    url: String,
    userAgent: String?,
    contentDisposition: String?,
    mimeType: String?,
    fileName: String
): Boolean {
    // DownloadManager.Request throws for any scheme but http and https, as with an ftp link, and
    // that lands in the catch and returns false.
    return try {
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            // A null user agent sends the request without a User-Agent header rather than an empty
            // one.
            userAgent?.let { addRequestHeader("User-Agent", it) }
            setMimeType(mimeType)
            setTitle(fileName)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        }
        val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadId = downloadManager.enqueue(request)
        Log.d(TAG, "Enqueued download $downloadId: $fileName")
        // Tracking starts only after enqueue succeeded, so a failed request never registers a
        // completion receiver.
        DownloadTracker.getInstance().trackDownload(activity, downloadId, fileName, url)
        true
    } catch (e: Exception) {
        Log.e(TAG, "Could not enqueue download: $url", e)
        false
    }
}
