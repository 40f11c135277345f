/*
 * Tracks downloads started through DownloadManager and shows a completion dialog when each one
 * succeeds. trackDownload records the ID in an in-memory map, registers one shared
 * ACTION_DOWNLOAD_COMPLETE receiver on first use, and starts a main-looper poll for that ID.
 * Whichever path sees success first, the broadcast or the poll, calls handleDownloadComplete,
 * which removes the entry so the other path finds nothing and returns. The map and the receiver
 * field live on a process-wide singleton, and cleanup unregisters the receiver and empties the
 * map.
 */
package com.syretix.Moon.utils

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File

/**
 * The private constructor means every caller shares the one instance from getInstance, so all
 * callers see the same pendingDownloads map and the same registered receiver.
 */
class DownloadTracker private constructor() {
    // Singleton pattern
    companion object {
        const val TAG = "DownloadTracker"

        /**
         * Volatile makes an instance published under the lock visible to other threads on the
         * unlocked first read in getInstance.
         */
        @Volatile
        private var INSTANCE: DownloadTracker? = null
        
        /**
         * Double-checked locking: the unlocked read serves the common case, and the second check
         * inside synchronized stops two racing threads from each creating an instance.
         */
        fun getInstance(): DownloadTracker {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: DownloadTracker().also { INSTANCE = it }
            }
        }
        
        /**
         * Diagnostic only: it registers a throwaway receiver for ACTION_TIME_TICK, which the
         * system sends once a minute, and removes it after 5 seconds, so a trigger is logged only
         * if a minute boundary falls inside that window.
         */
        fun testBroadcastReceiver(context: Context) {
            Log.d(TAG, "======== TESTING BROADCAST RECEIVER ========")
            val testReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    Log.d(TAG, "TEST RECEIVER TRIGGERED with action: ${intent?.action}")
                }
            }
            
            try {
                val testFilter = IntentFilter(Intent.ACTION_TIME_TICK)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The three-argument overload and RECEIVER_NOT_EXPORTED exist only from API
                    // 33, so older levels take the two-argument form.
                    context.registerReceiver(testReceiver, testFilter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    context.registerReceiver(testReceiver, testFilter)
                }
                Log.d(TAG, "Test receiver registered for ACTION_TIME_TICK")
                
                // Unregister after 5 seconds
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    try {
                        // unregisterReceiver throws IllegalArgumentException for a receiver that
                        // is not registered, which happens here if the registration above failed,
                        // so the call is wrapped.
                        context.unregisterReceiver(testReceiver)
                        Log.d(TAG, "Test receiver unregistered")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error unregistering test receiver", e)
                    }
                }, 5000)
            } catch (e: Exception) {
                Log.e(TAG, "Error registering test receiver", e)
            }
            Log.d(TAG, "=========================================")
        }
    }

    /**
     * A null value means no receiver has been set. trackDownload registers one only while it is
     * null, and cleanup resets it so a later trackDownload registers again.
     */
    private var downloadCompleteReceiver: BroadcastReceiver? = null
    /**
     * Maps a DownloadManager ID to its info. The entry exists from trackDownload until completion,
     * failure or cleanup.
     */
    private val pendingDownloads = mutableMapOf<Long, DownloadInfo>()

    /**
     * isApk is worked out once in trackDownload and carried to the dialog, so the check on the
     * file name is not repeated at completion.
     */
    data class DownloadInfo(
        val downloadId: Long,
        val fileName: String,
        val url: String,
        val isApk: Boolean = false
    )

    /**
     * Tracking the same ID twice overwrites its map entry and starts a second poll. Both polls and
     * the receiver still end in a single dialog, because the first handleDownloadComplete removes
     * the entry.
     */
    fun trackDownload(context: Context, downloadId: Long, fileName: String, url: String) {
        // The check ignores case, so "Update.APK" gives true while "update.apk.zip" gives false.
        val isApk = fileName.lowercase().endsWith(".apk")
        val downloadInfo = DownloadInfo(downloadId, fileName, url, isApk)
        pendingDownloads[downloadId] = downloadInfo
        
        Log.d(TAG, "============ TRACKING DOWNLOAD ============")
        Log.d(TAG, "Download ID: $downloadId")
        Log.d(TAG, "File name: $fileName")
        Log.d(TAG, "URL: $url")
        Log.d(TAG, "Is APK: $isApk")
        Log.d(TAG, "Total pending downloads: ${pendingDownloads.size}")
        Log.d(TAG, "==========================================")
        
        // Register receiver if not already registered
        if (downloadCompleteReceiver == null) {
            Log.d(TAG, "BroadcastReceiver not registered yet, registering now...")
            registerDownloadCompleteReceiver(context)
        } else {
            Log.d(TAG, "BroadcastReceiver already registered, reusing existing")
        }
        
        // Also start a polling mechanism as backup
        startPollingDownloadStatus(context, downloadId)
    }

    /**
     * Timing: the first check runs 2 s after the call, then one every 5 s, so attempt 60 lands at
     * 2 + 59 × 5 = 297 s, just under five minutes.
     */
    private fun startPollingDownloadStatus(context: Context, downloadId: Long) {
        Log.d(TAG, "Starting manual polling for download ID: $downloadId")
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        // The counter is captured by this one runnable, so each tracked download counts its own
        // attempts independently.
        var attempts = 0
        val maxAttempts = 60 // 5 minutes max
        
        val pollingRunnable = object : Runnable {
            override fun run() {
                attempts++
                Log.d(TAG, "Polling attempt $attempts/$maxAttempts for download ID: $downloadId")
                
                val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor = downloadManager.query(query)
                
                // A missing row does not stop the poll. It keeps retrying until maxAttempts in
                // case the row appears later.
                if (cursor.moveToFirst()) {
                    val statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    val status = cursor.getInt(statusColumn)
                    
                    Log.d(TAG, "Manual poll - Download status: $status")
                    
                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            Log.d(TAG, "Manual poll detected SUCCESS! Handling completion...")
                            cursor.close()
                            // Try processing it
                            handleDownloadComplete(context, downloadId)
                            return // Stop polling
                        }
                        DownloadManager.STATUS_FAILED -> {
                            Log.e(TAG, "Manual poll detected FAILURE!")
                            cursor.close()
                            // Removing the entry makes a later completion broadcast for this
                            // failed ID a no-op in handleDownloadComplete.
                            pendingDownloads.remove(downloadId)
                            return // Stop polling
                        }
                        DownloadManager.STATUS_RUNNING -> {
                            Log.d(TAG, "Manual poll - Download still running...")
                        }
                        DownloadManager.STATUS_PENDING -> {
                            Log.d(TAG, "Manual poll - Download pending...")
                        }
                        DownloadManager.STATUS_PAUSED -> {
                            Log.d(TAG, "Manual poll - Download paused...")
                        }
                    }
                } else {
                    Log.e(TAG, "Manual poll - Could not find download ID: $downloadId")
                }
                
                // Only the branches that did not return reach this close. Statuses not listed in
                // the when, like pending and running, fall through here and keep the poll going.
                cursor.close()
                
                // Continue polling until max attempts is reached
                if (attempts < maxAttempts) {
                    handler.postDelayed(this, 5000) // Check every 5 seconds
                } else {
                    Log.w(TAG, "Manual polling timeout for download ID: $downloadId")
                    // The entry stays, so the receiver still handles a download that finishes later.
                }
            }
        }
        
        // Start polling after 2 seconds
        handler.postDelayed(pollingRunnable, 2000)
    }

    /**
     * The field is assigned before registration is tried, so from this call on trackDownload
     * treats the receiver as registered.
     */
    private fun registerDownloadCompleteReceiver(context: Context) {
        Log.d(TAG, "======== REGISTERING BROADCAST RECEIVER ========")
        Log.d(TAG, "Context: $context")
        Log.d(TAG, "Android API Level: ${Build.VERSION.SDK_INT}")

        downloadCompleteReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d(TAG, "======== BROADCAST RECEIVER TRIGGERED ========")
                Log.d(TAG, "Received broadcast with action: ${intent?.action}")
                Log.d(TAG, "Expected action: ${DownloadManager.ACTION_DOWNLOAD_COMPLETE}")
                Log.d(TAG, "Intent extras: ${intent?.extras}")
                
                if (intent?.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                    // A missing extra yields -1, which handleDownloadComplete treats like any
                    // untracked ID: it logs and returns.
                    val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    Log.d(TAG, "Download completed with ID: $downloadId")
                    Log.d(TAG, "Pending downloads: ${pendingDownloads.keys}")
                    
                    // handleDownloadComplete needs a non-null Context for getSystemService, hence
                    // the guard on the nullable parameter.
                    if (context != null) {
                        handleDownloadComplete(context, downloadId)
                    } else {
                        Log.e(TAG, "Context is null in onReceive!")
                    }
                } else {
                    Log.w(TAG, "Received unexpected broadcast action: ${intent?.action}")
                }
                Log.d(TAG, "============================================")
            }
        }
        
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        Log.d(TAG, "Created IntentFilter for: ${DownloadManager.ACTION_DOWNLOAD_COMPLETE}")
        
        // Register the receiver with specific flags for Android 13+
        try {
            // The overload that takes RECEIVER_EXPORTED exists only from API 33 (TIRAMISU). The
            // broadcast comes from the downloads provider, another app, so the receiver is exported.
            // Older levels use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                    downloadCompleteReceiver, 
                    filter, 
                    Context.RECEIVER_EXPORTED
                )
                Log.d(TAG, "Registered receiver with RECEIVER_EXPORTED (API ${Build.VERSION.SDK_INT})")
            } else {
                context.registerReceiver(downloadCompleteReceiver, filter)
                Log.d(TAG, "Registered receiver without export flag (API ${Build.VERSION.SDK_INT})")
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException registering receiver, trying alternative approach", e)
            // Try registering without any flags as a fallback
            try {
                context.registerReceiver(downloadCompleteReceiver, filter)
                Log.d(TAG, "Fallback registration successful")
            } catch (e2: Exception) {
                Log.e(TAG, "All receiver registration attempts failed", e2)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error registering receiver", e)
        }
        Log.d(TAG, "============================================")
    }

    /**
     * Runs from both the receiver and the poll. An untracked ID returns before DownloadManager is
     * queried. A tracked one is queried once, the dialog is shown only for STATUS_SUCCESSFUL with
     * a non-null local URI, and the entry is then removed whatever the status, including pending
     * or running.
     */
    private fun handleDownloadComplete(context: Context, downloadId: Long) {
        Log.d(TAG, "======== HANDLING DOWNLOAD COMPLETE ========")
        Log.d(TAG, "Download ID: $downloadId")
        Log.d(TAG, "Context: $context")
        
        // Check if we're tracking this download
        val downloadInfo = pendingDownloads[downloadId] ?: run {
            Log.w(TAG, "No tracking info found for download ID: $downloadId")
            Log.w(TAG, "Available download IDs: ${pendingDownloads.keys}")
            return
        }
        
        Log.d(TAG, "Found download info: $downloadInfo")

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = downloadManager.query(query)
        
        Log.d(TAG, "Querying DownloadManager for ID: $downloadId")
        Log.d(TAG, "Cursor count: ${cursor.count}")

        if (cursor.moveToFirst()) {
            val statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val status = cursor.getInt(statusColumn)
            val localUriColumn = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
            // For a finished download, COLUMN_LOCAL_URI is a URI string, not a file path, so it is
            // parsed below before a File is built.
            val localUri = cursor.getString(localUriColumn)
            val reasonColumn = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
            val reason = cursor.getInt(reasonColumn)
            
            Log.d(TAG, "Download status: $status")
            Log.d(TAG, "Local URI: $localUri")
            Log.d(TAG, "Reason: $reason")

            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    Log.d(TAG, "Download SUCCESS! Preparing to show dialog...")
                    localUri?.let {
                        val file = File(Uri.parse(it).path!!)
                        Log.d(TAG, "File path: ${file.absolutePath}")
                        Log.d(TAG, "File exists: ${file.exists()}")
                        Log.d(TAG, "File size: ${file.length()} bytes")
                        Log.d(TAG, "Calling showDownloadCompleteDialog...")
                        showDownloadCompleteDialog(context, downloadInfo, file)
                    } ?: run {
                        Log.e(TAG, "Local URI is null for successful download!")
                    }
                }
                DownloadManager.STATUS_FAILED -> {
                    Log.e(TAG, "Download FAILED for: ${downloadInfo.fileName}")
                    Log.e(TAG, "Failure reason code: $reason")
                }
                DownloadManager.STATUS_PENDING -> {
                    Log.d(TAG, "Download PENDING for: ${downloadInfo.fileName}")
                }
                DownloadManager.STATUS_RUNNING -> {
                    Log.d(TAG, "Download RUNNING for: ${downloadInfo.fileName}")
                }
                DownloadManager.STATUS_PAUSED -> {
                    Log.w(TAG, "Download PAUSED for: ${downloadInfo.fileName}")
                }
                else -> {
                    Log.w(TAG, "Unknown download status: $status")
                }
            }
        } else {
            Log.e(TAG, "Cursor is empty - no download found with ID: $downloadId")
        }
        
        cursor.close()
        // Removal here is what turns the second of the two completion paths into a no-op.
        pendingDownloads.remove(downloadId)
        Log.d(TAG, "Removed download from tracking. Remaining: ${pendingDownloads.size}")
        Log.d(TAG, "==========================================")
    }

    /**
     * Forwards the name and APK flag stored at tracking time, together with the resolved local
     * file, to DialogUtils.showDownloadSuccessDialog.
     */
    private fun showDownloadCompleteDialog(context: Context, downloadInfo: DownloadInfo, file: File) {
        // Dialog handles both APK and regular files
        DialogUtils.showDownloadSuccessDialog(
            context = context,
            fileName = downloadInfo.fileName,
            file = file,
            isApk = downloadInfo.isApk
        )
    }

    /**
     * The unregister call is wrapped because it throws if the receiver was never registered. Polls
     * already posted keep running after cleanup, but with the map cleared their
     * handleDownloadComplete calls find no entry and do nothing.
     */
    fun cleanup(context: Context) {
        downloadCompleteReceiver?.let {
            try {
                context.unregisterReceiver(it)
                Log.d(TAG, "Unregistered download complete receiver")
            } catch (e: Exception) {
                Log.w(TAG, "Error unregistering receiver", e)
            }
        }
        downloadCompleteReceiver = null
        pendingDownloads.clear()
    }
}
