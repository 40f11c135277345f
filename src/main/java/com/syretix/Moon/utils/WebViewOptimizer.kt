/*
 * Holds WebView extension helpers and top-level functions that serve two jobs: hiding page
 * "welcome" elements by running JavaScript in the loaded page, and routing non-web URLs to
 * external apps. Each hide helper builds a script string and hands it to evaluateJavascript, so
 * each only affects the DOM present when it runs. configureForQRDisplay sets up the WebView's
 * settings and layer type. For links, isDeepLinkUrl filters URLs, shouldBlockDeepLinkWithContext
 * passes matches to a DeepLinkHandler, and handleDeepLink or canHandleDeepLink turn a URL into an
 * Intent and check that some activity resolves it.
 */
package com.syretix.Moon.utils

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.net.toUri

/**
 * Fast hide welcome elements by both ID and class
 */
fun WebView.simpleHideWelcome() {
    // The try/catch keeps a script error inside the page; it is logged to the page console rather
    // than reaching Kotlin.
    val simpleJS = """
        try {
            // Hide by ID first (most common)
            const welcomeDiv = document.getElementById('welcome');
            if (welcomeDiv) {
                welcomeDiv.style.display = 'none';
                console.log('Hidden welcome div by ID');
            }
            
            // Hide by class as backup
            const welcomeClass = document.querySelector('.welcome');
            if (welcomeClass) {
                welcomeClass.style.display = 'none';
                console.log('Hidden welcome div by class');
            }
        } catch(e) {
            console.log('Error hiding welcome: ' + e.message);
        }
    """.trimIndent()

    // The null callback discards the script's result; the call runs asynchronously on the page
    // currently loaded.
    evaluateJavascript(simpleJS, null)
}

/**
 * Ultra-fast welcome hider using optimized JavaScript
 */
fun WebView.ultraFastHideWelcome() {
    // An element matching several selectors is hidden and counted once, because later matches
    // already have inline display set to none.
    val optimizedHideJS = """
        (function() {
            const selectors = [
                '#welcome',
                '.welcome', 
                '[class*="welcome"]',
                '[id*="welcome"]',
                '.welcome-container',
                '.welcome-section',
                '.intro',
                '.landing'
            ];
            
            let hidden = 0;
            selectors.forEach(selector => {
                const elements = document.querySelectorAll(selector);
                elements.forEach(el => {
                    if (el.style.display !== 'none') {
                        el.style.display = 'none';
                        hidden++;
                    }
                });
            });
            
            console.log('Hidden ' + hidden + ' welcome elements');
        })();
    """.trimIndent()

    evaluateJavascript(optimizedHideJS, null)
}

/**
 * Inject a style sheet that hides welcome elements
 */
fun WebView.injectWelcomeHideCSS() {
    // Each call appends another style element, and the rule also covers elements added to the DOM
    // later. It relies on document.head existing when the script runs.
    val cssHideJS = """
        (function() {
            const style = document.createElement('style');
            style.textContent = `
                #welcome, 
                .welcome, 
                [class*="welcome"], 
                [id*="welcome"],
                .welcome-container,
                .welcome-section,
                .intro,
                .landing {
                    display: none !important;
                    visibility: hidden !important;
                    opacity: 0 !important;
                    height: 0 !important;
                    overflow: hidden !important;
                }
            `;
            document.head.appendChild(style);
            console.log('Injected welcome hide CSS');
        })();
    """.trimIndent()

    evaluateJavascript(cssHideJS, null)
}

/**
 * Safe hide with fallback and error handling
 */
fun WebView.safeHideWelcome() {
    // Every selector match is counted, so an element with id "welcome" counts twice (for
    // '#welcome' and '[id*="welcome"]'). The narrower CSS rule is injected only when the total is
    // zero.
    val safeHideJS = """
        (function() {
            try {
                // Method 1: Direct hide
                const hideElements = (selector) => {
                    const elements = document.querySelectorAll(selector);
                    elements.forEach(el => {
                        el.style.display = 'none';
                        el.style.visibility = 'hidden';
                        el.style.opacity = '0';
                    });
                    return elements.length;
                };
                
                let totalHidden = 0;
                totalHidden += hideElements('#welcome');
                totalHidden += hideElements('.welcome');
                totalHidden += hideElements('[class*="welcome"]');
                totalHidden += hideElements('[id*="welcome"]');
                
                // Method 2: CSS injection as backup
                if (totalHidden === 0) {
                    const style = document.createElement('style');
                    style.textContent = '#welcome, .welcome { display: none !important; }';
                    document.head.appendChild(style);
                    console.log('Used CSS injection method');
                } else {
                    console.log('Hidden ' + totalHidden + ' welcome elements directly');
                }
            } catch(e) {
                console.log('Error in safeHideWelcome: ' + e.message);
            }
        })();
    """.trimIndent()


    evaluateJavascript(safeHideJS, null)
}

/**
 * Hide the first element with class "welcome" and make it non-interactive
 */
fun WebView.hideWelcomeDivDirectly() {
    // Only the first element with class "welcome" is touched. The returned status string is
    // discarded because the callback is null.
    val directHideJS = """
        (function() {
            try {
                var welcomeDiv = document.querySelector('.welcome');
                if (welcomeDiv) {
                    welcomeDiv.style.display = 'none';
                    welcomeDiv.style.visibility = 'hidden';
                    welcomeDiv.style.opacity = '0';
                    welcomeDiv.style.pointerEvents = 'none';
                    console.log('Welcome div đã bị ẩn trực tiếp');
                    return "Welcome div hidden";
                }
                return "No welcome div found";
            } catch(e) {
                return "Error: " + e.message;
            }
        })();
    """.trimIndent()

    evaluateJavascript(directHideJS, null)
}

/**
 * Optimize WebView specifically for QR code display and performance
 */
fun WebView.configureForQRDisplay() {
    // Properties are applied in order, so when a property is set twice the later assignment is the
    // one that stays.
    settings.apply {
        // Core JavaScript features
        javaScriptEnabled = true
        domStorageEnabled = true
        allowFileAccess = true
        cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        // Viewport settings for QR code sizing
        loadWithOverviewMode = true
        useWideViewPort = true
        setSupportZoom(true)
        builtInZoomControls = true
        displayZoomControls = false

        // Performance optimizations
        setSupportMultipleWindows(false)

        // Allow passive mixed HTTP/HTTPS content (images, media); block active mixed content
        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // Content access on, file-URL cross access off
        allowContentAccess = true
        // Together with the next line, this stops pages loaded from file URLs from reading other
        // file or cross-origin content.
        allowFileAccessFromFileURLs = false
        allowUniversalAccessFromFileURLs = false

        // Render priority optimization
        setRenderPriority(WebSettings.RenderPriority.HIGH)

        // Final cache mode: default behaviour
        cacheMode = WebSettings.LOAD_DEFAULT
    }

    // Enable hardware acceleration for smooth QR rendering
    setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
}

// ========================================
// DEEP LINK HANDLING
// ========================================

/**
 * Check if URL is any deep link
 */
fun isDeepLinkUrl(url: String?): Boolean {
    if (url == null) return false

    val urlLower = url.lowercase()

    // Don't block normal web URLs
    if (urlLower.startsWith("http://") ||
        urlLower.startsWith("https://") ||
        urlLower.startsWith("file://") ||
        urlLower.startsWith("data:") ||
        urlLower.startsWith("about:")
    ) {
        // Web, file, data and about URLs always return false here, before the scheme list is
        // checked.
        return false
    }

    // Check for common deep link schemes
    val deepLinkSchemes = listOf(
        "alipays://", "alipay://",
        "weixin://", "wechat://",
        "mqqapi://", "sinaweibo://", "taobao://", "tmall://",
        "unionpay://", "bankcomm://", "icbc://", "ccb://",
        "abc://", "boc://", "cmblife://", "pabc://", "psbc://",
        "intent://", "market://", "play://"
    )

    // Only the listed prefixes count. For example "mailto:x" matches none and returns false.
    return deepLinkSchemes.any { urlLower.startsWith(it) }
}

/**
 * Context-aware deep link check
 */
fun shouldBlockDeepLinkWithContext(
    url: String?,
    deepLinkHandler: DeepLinkHandler
): Boolean {
    // The handler is consulted only for URLs that pass isDeepLinkUrl. Null and ordinary web URLs
    // return false without calling it.
    return if (url != null && isDeepLinkUrl(url)) {
        deepLinkHandler.shouldBlockDeepLink(url)
    } else {
        false
    }
}

/**
 * Get friendly app name for logging
 */
fun getAppNameFromDeepLink(url: String): String {
    val urlLower = url.lowercase()
    return when {
        urlLower.startsWith("alipays://") || urlLower.startsWith("alipay://") -> "Alipay"
        urlLower.startsWith("weixin://") || urlLower.startsWith("wechat://") -> "WeChat"
        urlLower.startsWith("mqqapi://") -> "QQ"
        urlLower.startsWith("sinaweibo://") -> "Weibo"
        urlLower.startsWith("taobao://") -> "Taobao"
        urlLower.startsWith("tmall://") -> "Tmall"
        urlLower.startsWith("unionpay://") -> "UnionPay"
        urlLower.contains("icbc") -> "ICBC Bank"
        urlLower.contains("ccb") -> "CCB Bank"
        urlLower.contains("abc") -> "ABC Bank"
        urlLower.contains("boc") -> "BOC Bank"
        urlLower.contains("cmb") -> "CMB Bank"
        urlLower.contains("bank") -> "Banking App"
        urlLower.startsWith("intent://") -> "Android App"
        urlLower.startsWith("market://") || urlLower.startsWith("play://") -> "Google Play Store"
        else -> "External App"
    }
}

/**
 * The intent a deep link stands for. An intent:// link carries its intent in the URL; as in a
 * browser, only browsable activities may take it.
 */
private fun deepLinkIntent(url: String): Intent =
    if (url.lowercase().startsWith("intent://")) {
        // parseUri can throw for a malformed intent URL; both callers catch Exception and return
        // false.
        Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
            // The BROWSABLE category restricts resolution to activities that declare they can be
            // opened from links.
            addCategory(Intent.CATEGORY_BROWSABLE)
            // Clearing the component and selector means the target comes from the intent's action,
            // data and categories, not from an explicit class named in the URL.
            component = null
            selector = null
        }
    } else {
        // Every other scheme becomes a plain ACTION_VIEW on the parsed URI.
        Intent(Intent.ACTION_VIEW, url.toUri())
    }

/**
 * Open the deep link in an external app if one can handle it
 */
fun handleDeepLink(activity: Activity, url: String): Boolean {
    return try {
        val intent = deepLinkIntent(url)
        // NEW_TASK starts the target activity in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val packageManager = activity.packageManager
        // Flags of 0 list all matching activities. The result covers only packages visible to this
        // app.
        val resolveInfos = packageManager.queryIntentActivities(intent, 0)

        // An empty list means nothing resolves, so startActivity is skipped rather than letting it
        // throw ActivityNotFoundException.
        if (resolveInfos.isNotEmpty()) {
            activity.startActivity(intent)
            Log.d("WebViewOptimizer", "Successfully opened deep link: $url")
            true
        } else {
            Log.w("WebViewOptimizer", "No app can handle deep link: $url")
            false
        }
    } catch (e: Exception) {
        // Parse failures and failures thrown by startActivity, such as a SecurityException, end
        // here and return false.
        Log.e("WebViewOptimizer", "Failed to handle deep link: $url", e)
        false
    }
}

/**
 * Check if deep link can be handled (without opening)
 */
fun canHandleDeepLink(activity: Activity, url: String): Boolean {
    return try {
        // Builds the same intent as handleDeepLink but without the NEW_TASK flag, since nothing is
        // started.
        val intent = deepLinkIntent(url)
        val packageManager = activity.packageManager
        val resolveInfos = packageManager.queryIntentActivities(intent, 0)
        resolveInfos.isNotEmpty()
    } catch (e: Exception) {
        false
    }
}
