/*
 * Hosts a WebView that HomeViewModel owns inside Compose and wires up its deep links, welcome-page
 * hiding, HTML5 fullscreen video, downloads and back navigation. The outer HomeScreen collects the
 * view model's state and passes the WebView and the fullscreen flag to the inner HomeScreen, which
 * draws nothing until a WebView exists. In AndroidView's update block the inner screen installs a
 * touch listener, a WebViewClient, a WebChromeClient and a download listener. These share one
 * DeepLinkHandler and the hasVisitedBefore flag across page loads. Downloads get their file name
 * from chooseBetterFileName, which weighs the Content-Disposition header, the URL path and
 * URLUtil's guess.
 */
package com.syretix.Moon.presentation.home

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.syretix.Moon.R
import com.syretix.Moon.utils.DeepLinkHandler
import com.syretix.Moon.utils.downloadFile
import com.syretix.Moon.utils.handleDeepLink
import com.syretix.Moon.utils.hasStoragePermission
import com.syretix.Moon.utils.hideSystemUi
import com.syretix.Moon.utils.hideWelcomeDivDirectly
import com.syretix.Moon.utils.isDeepLinkUrl
import com.syretix.Moon.utils.requestStoragePermissionIfNeeded
import com.syretix.Moon.utils.shouldBlockDeepLinkWithContext

/**
 * Log tag shared by the composables and the file-name helpers below; the page-load callbacks log
 * under "CheckLoad" instead.
 */
const val TAG = "HomeScreen"

@Composable
fun HomeScreen(navController: NavHostController, onBackPress: () -> Unit) {
    // viewModel() scopes the view model to the current ViewModelStoreOwner, so the WebView it
    // holds outlives recomposition.
    val homeViewModel: HomeViewModel = viewModel()
    // collectAsState recomposes this function whenever stateFlow emits, so a WebView created
    // later, or a change to isFullScreen, reaches the inner screen.
    val uiState by homeViewModel.stateFlow.collectAsState()
    HomeScreen(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(),
        webViewOutside = uiState.webView,
        onBackPress = onBackPress,
        isFullScreen = uiState.isFullScreen,
        homeViewModel = homeViewModel,
    )
}

@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    webViewOutside: WebView? = null,
    onBackPress: () -> Unit = {},
    isFullScreen: Boolean = false,
    homeViewModel: HomeViewModel? = null,
) {
    // 初始值为 false，确保第一次进入不隐藏。
    var hasVisitedBefore by remember { mutableStateOf(false) }
    // The hosting view's context must be an Activity, because later code needs its window, string
    // resources and startActivity.
    val localView = LocalView.current
    // This is an unchecked cast, so it throws ClassCastException if the view's context is not an
    // Activity.
    val activity = localView.context as Activity
    // remember keeps one handler across recompositions, so interaction flags set by the touch
    // listener are still there when shouldOverrideUrlLoading asks for them.
    val deepLinkHandler = remember { DeepLinkHandler() }

    // Keyed on isFullScreen, so hideSystemUi runs on first composition and again only when the
    // flag changes.
    LaunchedEffect(isFullScreen) {
        hideSystemUi(activity, isFullScreen)
    }

// 定义变量
    var isFullScreenWebview by rememberSaveable {
        // Set to true in onShowCustomView and back to false in onHideCustomView. rememberSaveable
        // keeps the value across configuration changes.
        mutableStateOf(false)
    }

    // Updated in onPageStarted from the WebView's canGoBack.
    var backEnabled by rememberSaveable { mutableStateOf(false) }

    when {
        // Nothing is emitted until the view model supplies a WebView. The preview has no view
        // model, so it always takes this path.
        webViewOutside == null -> return
        else -> {
            Surface(
                modifier = modifier
            ) {
                Box(modifier = Modifier.fillMaxSize()) {
                    // factory only returns the existing WebView, and every client and listener is
                    // attached in update. As a result the clients capture this composition's state
                    // holders and the handler.
                    AndroidView(
                        factory = { webViewOutside },
                        modifier = Modifier.fillMaxSize(),
                        update = { webView ->
                            // 设置触摸事件监听，更新用户交互标记
                            webView.setOnTouchListener { _, _ ->
                                deepLinkHandler.onUserInteraction()
                                // Returning false leaves the touch unconsumed, so scrolling and
                                // clicks still reach the page; the callback only records that the
                                // user touched it.
                                false // 不消费事件，让WebView继续处理
                            }

                            webView.webViewClient = object : WebViewClient() {
                                // Only the WebResourceRequest overload is overridden. Returning
                                // true cancels the WebView's own load, so a deep-link URL is never
                                // rendered as a page. It is either dropped or handed to
                                // handleDeepLink.
                                override fun shouldOverrideUrlLoading(
                                    view: WebView?,
                                    request: WebResourceRequest?
                                ): Boolean {
                                    val url = request?.url?.toString()
                                    Log.d(TAG, "shouldOverrideUrlLoading (API 21+) called with URL: $url")

                                    if (url != null && isDeepLinkUrl(url)) {
                                        // The decision uses the interaction state in
                                        // deepLinkHandler, which the touch listener sets and
                                        // onPageStarted starts over for each load.
                                        if (shouldBlockDeepLinkWithContext(url, deepLinkHandler)) {
                                            Log.d(TAG, "Blocked auto-redirect deep link (API 21+): $url")
                                            return true
                                        }
                                        // 允许用户主动触发的深度链接
                                        Log.d(TAG, "Allowing user-initiated deep link (API 21+): $url")
                                        // A false result shows a toast, and true is still
                                        // returned, so the WebView does not try to load the
                                        // deep-link scheme.
                                        val success = handleDeepLink(activity, url)
                                        if (!success) {
                                            Toast.makeText(activity, "应用未安装", Toast.LENGTH_SHORT).show()
                                        }
                                        return true
                                    }

                                    // Ordinary http(s) URLs fall through here, and the WebView
                                    // loads them itself.
                                    return false
                                }

                                // Fires at the start of every main-frame load. It opens a new
                                // cycle in the handler, so the deep-link check runs per load.
                                override fun onPageStarted(
                                    view: WebView,
                                    url: String?,
                                    favicon: Bitmap?
                                ) {
                                    Log.d("CheckLoad", "Page started loading: $url")

                                    // 页面开始加载，新的加载周期
                                    deepLinkHandler.onPageStarted()

                                    backEnabled = view.canGoBack()
                                    // hasVisitedBefore is false during the very first load, so the
                                    // welcome element shows on first entry and is hidden only on
                                    // later returns to the base URL.
                                    if (hasVisitedBefore && isBaseUrl(activity, url)) {
                                        Log.d(
                                            TAG,
                                            "Hiding welcome div for base URL: $url"
                                        )
                                        view.hideWelcomeDivDirectly()
                                    }
                                    super.onPageStarted(view, url, favicon)
                                }

                                // Completes the flag logic. On the first finished load (flag
                                // false) the else branch sets the flag to true and leaves the
                                // welcome element visible. Trace: open the base URL, the flag
                                // becomes true, navigate to /a, then back to the base URL, and the
                                // element is hidden at start and again here.
                                override fun onPageFinished(view: WebView, url: String) {
                                    Log.d("CheckLoad", "Page finished loading: $url")
                                    super.onPageFinished(view, url)
                                    // Any finished non-base page also takes the else branch, so
                                    // the flag becomes true there too if it is still false.
                                    if (hasVisitedBefore && isBaseUrl(activity, url)) {
                                        Log.d(
                                            TAG,
                                            "Ensuring welcome div is hidden for base URL: $url"
                                        )
                                        view.hideWelcomeDivDirectly()
                                    } else {
                                        // 页面加载完成后，在回调末尾更新标志位
                                        hasVisitedBefore = true
                                    }
                                }

                                // Also covers moves to the base URL that change history, such as
                                // same-document or back navigations, which may not fire a full
                                // page start.
                                override fun doUpdateVisitedHistory(
                                    view: WebView,
                                    url: String,
                                    isReload: Boolean
                                ) {
                                    Log.d(
                                        "CheckLoad",
                                        "doUpdateVisitedHistory: $url, isReload: $isReload"
                                    )
                                    super.doUpdateVisitedHistory(view, url, isReload)
                                    // 只有在非首次进入、非刷新操作时才隐藏
                                    if (hasVisitedBefore && !isReload && isBaseUrl(activity, url)) {
                                        Log.d(
                                            TAG,
                                            "Hiding welcome div for base URL navigation: $url"
                                        )
                                        view.hideWelcomeDivDirectly()
                                    }
                                }
                            }

                            webView.webChromeClient = object : WebChromeClient() {
                                // 全屏视频的视图
                                var customView: View? = null

                                // The WebView passes in a view for HTML5 fullscreen content, such
                                // as a video. It is attached to the decor view, above the whole
                                // Compose tree.
                                override fun onShowCustomView(
                                    view: View?,
                                    callback: CustomViewCallback?
                                ) {
                                    // customView is a field of this client object, so it is lost
                                    // if update installs a new WebChromeClient.
                                    super.onShowCustomView(view, callback)

                                    // 如果已经在全屏状态，先移除现有的customView
                                    if (customView != null) {
                                        // Removes any earlier fullscreen view first, so two
                                        // overlays never stack on the decor view.
                                        onHideCustomView()
                                    }
                                    // 设置为H5视频全屏模式
                                    isFullScreenWebview = true

                                    customView = view
                                    // The view is added straight onto the decor view at
                                    // MATCH_PARENT, so it covers the Compose tree.
                                    // onHideCustomView must remove that same reference.
                                    val decorView = activity.window.decorView as FrameLayout
                                    decorView.addView(
                                        customView,
                                        FrameLayout.LayoutParams(
                                            FrameLayout.LayoutParams.MATCH_PARENT,
                                            FrameLayout.LayoutParams.MATCH_PARENT
                                        )
                                    )
                                }

                                // Undoes onShowCustomView: it clears the flag and detaches the
                                // exact view reference that was added.
                                override fun onHideCustomView() {
                                    super.onHideCustomView()
                                    // 退出H5视频全屏模式
                                    isFullScreenWebview = false

                                    // 移除全屏视图
                                    val decorView = activity.window.decorView as FrameLayout
                                    // removeView with a null customView does nothing, so calling
                                    // this twice is harmless.
                                    decorView.removeView(customView)
                                    customView = null
                                }
                            }

                            webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
                                Log.d(TAG, "========== DownloadListener triggered ==========")
                                Log.d(TAG, "Original URL: $url")
                                Log.d(TAG, "UserAgent: $userAgent")
                                Log.d(TAG, "ContentDisposition: $contentDisposition")
                                Log.d(TAG, "MimeType: $mimeType")
                                Log.d(TAG, "ContentLength: $contentLength")

                                // The parameter has a platform type, so this guard keeps the null
                                // case away from URLUtil and Uri.parse.
                                if (url == null) {
                                    Log.e(TAG, "Cannot download: URL is null")
                                    Toast.makeText(
                                        activity,
                                        "下载失败",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    return@setDownloadListener
                                }

                                // 改进文件名获取逻辑 - 添加详细调试日志
                                val fileName = run {
                                    Log.d(TAG, "========== Filename Generation Debug ==========")
                                    Log.d(TAG, "URL for filename: $url")
                                    Log.d(TAG, "ContentDisposition for filename: $contentDisposition")
                                    Log.d(TAG, "MimeType for filename: $mimeType")

                                    // 由URLUtil推测文件名
                                    val guessedFileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                                    Log.d(TAG, "Generated filename by URLUtil: $guessedFileName")

                                    // 从URL路径提取文件名
                                    val urlFileName = extractFileNameFromUrl(url)
                                    Log.d(TAG, "Extracted filename from URL: $urlFileName")

                                    // 使用改进的文件名选择逻辑
                                    val finalFileName = chooseBetterFileName(urlFileName, guessedFileName, url, contentDisposition)
                                    Log.d(TAG, "Final chosen filename: $finalFileName")

                                    // 检查文件类型与扩展名是否匹配
                                    if (url.lowercase().contains(".apk") && finalFileName.lowercase().contains(".bin")) {
                                        Log.w(TAG, "WARNING: URL contains .apk but filename is .bin!")
                                        Log.w(TAG, "This might be due to server Content-Type or Content-Disposition")
                                    }

                                    finalFileName
                                }

                                // 记录最终文件名和大小
                                val fileSizeText = if (contentLength > 0) {
                                    // Integer division truncates: 1,572,864 bytes gives 1MB, and
                                    // anything below 1,048,576 bytes shows as 0MB. A non-positive
                                    // length, such as -1 when the server sends none, counts as
                                    // unknown.
                                    val sizeInMB = contentLength / (1024 * 1024)
                                    " (${sizeInMB}MB)"
                                } else {
                                    " (size unknown)"
                                }
                                Log.d(TAG, "Final file info - Name: $fileName, Size: $fileSizeText")
                                Log.d(TAG, "===============================================")

                                // 检查存储权限
                                if (!hasStoragePermission(activity)) {
                                    Log.w(TAG, "Storage permission not granted, requesting permission")
                                    requestStoragePermissionIfNeeded(activity)
                                    Toast.makeText(
                                        activity,
                                        "需要存储权限才能下载",
                                        Toast.LENGTH_LONG
                                    ).show()
                                } else {
                                    Log.d(TAG, "Storage permission granted, attempting in-app download")
                                    // 尝试下载
                                    val downloadSuccess = downloadFile(activity, url, userAgent, contentDisposition, mimeType, fileName)

                                    if (!downloadSuccess) {
                                        Log.w(TAG, "In-app download failed, trying external browser fallback")
                                        // 如果app内下载失败，尝试外部浏览器下载
                                        Toast.makeText(
                                            activity,
                                            "正在打开浏览器下载...",
                                            Toast.LENGTH_SHORT
                                        ).show()

                                        try {
                                            // FLAG_ACTIVITY_NEW_TASK lets the URL open in whatever
                                            // app handles ACTION_VIEW, usually a browser, as a
                                            // separate task.
                                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            }
                                            // If no app can handle the intent, startActivity
                                            // throws, and the catch below turns that into a toast.
                                            activity.startActivity(intent)
                                            Log.d(TAG, "Successfully opened external browser for: $fileName")
                                        } catch (e: Exception) {
                                            Log.e(TAG, "Failed to open external browser", e)
                                            Toast.makeText(
                                                activity,
                                                "无法打开浏览器",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    } else {
                                        Toast.makeText(
                                            activity,
                                            "开始下载文件...",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        }
                    )
                    // Always enabled, so the system back press never goes straight past this
                    // screen. It first walks back through the WebView's history and hands control
                    // to onBackPress only when there is nothing left.
                    BackHandler(enabled = true) {
                        if (webViewOutside.canGoBack()) {
                            webViewOutside.goBack()
                        } else {
                            onBackPress()
                        }
                    }
                }
            }
        }
    }
}

/**
 * 从URL中提取文件名
 */
fun extractFileNameFromUrl(url: String): String? {
    return try {
        val uri = Uri.parse(url)
        val path = uri.path
        if (path != null) {
            // 获取路径中的最后一部分作为文件名
            val segments = path.split("/")
            val lastSegment = segments.lastOrNull()
            // Only a segment with a dot counts as a file name. A bare segment like download
            // returns null, so chooseBetterFileName moves on to its next candidate.
            if (lastSegment != null && lastSegment.contains(".") && !lastSegment.startsWith("?")) {
                // 去除可能的查询参数
                lastSegment.split("?").firstOrNull()?.takeIf { it != "." && it != ".." }
            } else {
                // "." or ".." pass the dot check, but the takeIf on the line above turns them into
                // null.
                null
            }
        } else {
            null
        }
    } catch (e: Exception) {
        // Any parsing exception is logged and reported as null rather than passed up to the
        // download listener.
        Log.e(TAG, "Error extracting filename from URL: $url", e)
        null
    }
}

/**
 * 从Content-Disposition头解析文件名
 */
fun parseContentDispositionFilename(contentDisposition: String?): String? {
    // A missing header gives no candidate, and chooseBetterFileName then falls back to the URL or
    // to URLUtil.
    if (contentDisposition == null) return null

    return try {
        // 支持的格式：
        // filename="example.apk"
        // filename=example.apk

        val regex = Regex("""filename[*]?=["']?([^"';]+)["']?""", RegexOption.IGNORE_CASE)
        // find returns only the first match. With attachment; filename="app-release.apk", group 1
        // captures app-release.apk, because the optional quotes sit outside the group and the
        // captured run stops at a quote or semicolon.
        val matchResult = regex.find(contentDisposition)

        // Only the part after the last forward slash or backslash is kept, so a value like
        // ../../x.apk becomes x.apk. An empty result, "." or ".." gives null.
        val filename = matchResult?.groupValues?.get(1)?.trim()
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.trim()
            ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }

        Log.d(TAG, "Parsed filename from ContentDisposition '$contentDisposition': $filename")
        filename
    } catch (e: Exception) {
        // Failures are logged and turned into null, the same as a header with no filename.
        Log.e(TAG, "Error parsing ContentDisposition: $contentDisposition", e)
        null
    }
}

/**
 * 选择更好的文件名
 */
fun chooseBetterFileName(
    urlFileName: String?,
    defaultFileName: String,
    url: String,
    contentDisposition: String?
): String {
    // 优先级1: 从Content-Disposition解析的文件名（最可靠）
    val contentDispositionFileName = parseContentDispositionFilename(contentDisposition)

    Log.d(TAG, "Filename candidates:")
    Log.d(TAG, "  - Content-Disposition: $contentDispositionFileName")
    Log.d(TAG, "  - URL filename: $urlFileName")
    Log.d(TAG, "  - URLUtil default: $defaultFileName")

    // The first rule that matches wins, and a candidate without a dot is skipped.
    return when {
        // 优先级1: Content-Disposition中的文件名（如果有有效扩展名）
        contentDispositionFileName != null && contentDispositionFileName.contains(".") -> {
            Log.d(TAG, "Using Content-Disposition filename: $contentDispositionFileName")
            contentDispositionFileName
        }
        // 优先级2: URL中的文件名（如果有扩展名）
        urlFileName != null && urlFileName.contains(".") -> {
            Log.d(TAG, "Using URL filename: $urlFileName")
            urlFileName
        }
        // 优先级3: 如果URL包含.apk但文件名不是.apk，尝试修复
        url.lowercase().contains(".apk") && !defaultFileName.lowercase().endsWith(".apk") -> {
            val fixedName = defaultFileName.substringBeforeLast(".") + ".apk"
            Log.d(TAG, "URL contains .apk, fixing filename: $defaultFileName -> $fixedName")
            fixedName
        }
        // 优先级4: 默认文件名（兜底）
        else -> {
            Log.d(TAG, "Using default filename: $defaultFileName")
            defaultFileName
        }
    }
}

/**
 * Compares with the base_url string resource and is used by the three page callbacks to decide
 * when to hide the welcome element.
 */
private fun isBaseUrl(activity: Activity, url: String?): Boolean {
    // A null URL, which onPageStarted can pass, is never the base URL.
    if (url == null) return false
    // The comparison is exact, so a trailing slash, a query string or a fragment makes an
    // otherwise equal URL fail.
    val baseUrl = activity.getString(R.string.base_url)
    // Exact comparison
    return url == baseUrl
}

@Composable
@Preview
private fun HomeScreenPreview() {
    // Calls the inner overload with no WebView, so the early return happens and no AndroidView is
    // created.
    HomeScreen(
        modifier = Modifier.fillMaxSize()
    )
}
