/*
 * Shows a confirmation dialog after a download and, when the positive button is pressed, hands the
 * file to another app through an ACTION_VIEW intent. An APK gets an install action and any other
 * file gets an open action. Both routes build a content URI from the "<package>.fileprovider"
 * authority, grant read access and start the activity, showing a Toast with the exception message
 * if any step throws. The negative button only dismisses the dialog and shows a Toast.
 */
package com.syretix.Moon.utils

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File

/**
 * 对话框工具类
 */
object DialogUtils {
    const val TAG = "DialogUtils"

    /**
     * 显示下载成功对话框
     */
    fun showDownloadSuccessDialog(context: Context, fileName: String, file: File, isApk: Boolean = false) {
        Log.d(TAG, "======== SHOWING DOWNLOAD SUCCESS DIALOG ========")
        Log.d(TAG, "Context: $context")
        Log.d(TAG, "File name: $fileName")
        Log.d(TAG, "File path: ${file.absolutePath}")
        Log.d(TAG, "Is APK: $isApk")
        Log.d(TAG, "File exists: ${file.exists()}")
        
        val message = if (isApk) {
            "下载完成！\n\n文件名: $fileName\n\n是否立即安装此应用？"
        } else {
            "下载完成！\n\n文件名: $fileName\n\n是否打开文件？"
        }

        val positiveButtonText = if (isApk) "安装" else "打开"
        
        Log.d(TAG, "Dialog message: $message")
        Log.d(TAG, "Positive button text: $positiveButtonText")
        
        try {
            // show() needs a window token, as from an Activity context; without one it throws, and
            // the catch below only logs, so the user sees nothing. Because the dialog is
            // cancelable, the back key closes it without running either button handler, so no
            // action or Toast follows.
            AlertDialog.Builder(context)
                .setTitle("下载成功")
                .setMessage(message)
                .setPositiveButton(positiveButtonText) { dialog, _ ->
                    Log.d(TAG, "User clicked positive button: $positiveButtonText")
                    dialog.dismiss()
                    if (isApk) {
                        installApk(context, file)
                    } else {
                        openFile(context, file)
                    }
                }
                .setNegativeButton("稍后") { dialog, _ ->
                    Log.d(TAG, "User clicked negative button: 稍后")
                    dialog.dismiss()
                    Toast.makeText(context, "文件已保存到下载文件夹", Toast.LENGTH_LONG).show()
                }
                .setCancelable(true)
                .show()
            
            Log.d(TAG, "Dialog created and shown successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error creating/showing dialog", e)
        }
        
        Log.d(TAG, "===============================================")
    }

    /**
     * 安装APK文件
     */
    private fun installApk(context: Context, file: File) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // the provider is set up to share; the catch turns that into the failure Toast.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets startActivity work from a non-Activity context, and the read grant
            // lets the receiving app open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            
            Log.d(TAG, "Installing APK: ${file.name} with URI: $uri")
            context.startActivity(intent)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to install APK: ${file.name}", e)
            Toast.makeText(context, "安装失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 打开下载的文件
     */
    private fun openFile(context: Context, file: File) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            
            val mimeType = when (file.extension.lowercase()) {
                "pdf" -> "application/pdf"
                "jpg", "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                "mp4" -> "video/mp4"
                "mp3" -> "audio/mpeg"
                "txt" -> "text/plain"
                "zip" -> "application/zip"
                else -> "*/*"
            }
            
            intent.setDataAndType(uri, mimeType)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            
            Log.d(TAG, "Opening file: ${file.name} with MIME type: $mimeType")
            // If no app handles this URI and type, startActivity throws ActivityNotFoundException,
            // which the catch reports in a Toast.
            context.startActivity(intent)
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open file: ${file.name}", e)
            Toast.makeText(context, "打开文件失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

}
