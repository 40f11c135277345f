/*
 * Decides whether a deep link URL should be blocked, based on how long ago the last user
 * interaction and the last page-load start were recorded. Callers report touches through
 * onUserInteraction and navigations through onPageStarted, then ask shouldBlockDeepLink. The
 * methods share two timestamps and the isUserInitiated flag, which onPageStarted clears one second
 * later on the main thread.
 */
package com.syretix.Moon.utils

import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * 深度链接处理器，用于区分用户主动点击的深度链接和自动重定向
 */
class DeepLinkHandler {
    
    // 标记当前是否在用户主动操作期间
    private var isUserInitiated = false
    
    // 记录最后一次用户交互的时间戳
    private var lastUserInteractionTime = 0L
    
    // 记录页面开始加载的时间戳
    private var pageLoadStartTime = 0L
    
    // 用户交互超时时间（毫秒）
    private val USER_INTERACTION_TIMEOUT = 2000L
    
    /**
     * 记录用户交互事件（点击、触摸等）
     */
    fun onUserInteraction() {
        lastUserInteractionTime = System.currentTimeMillis()
        isUserInitiated = true
    }
    
    /**
     * 记录页面开始加载事件
     */
    fun onPageStarted() {
        pageLoadStartTime = System.currentTimeMillis()
        // 页面开始加载后，延迟重置用户主动标志
        // 只有在用户明确交互后才认为是主动的
        Handler(Looper.getMainLooper()).postDelayed({
            isUserInitiated = false
        }, 1000) // 1秒后重置
    }
    
    /**
     * 判断深度链接是否应该被阻止
     * @param url 要检查的URL
     * @return true 如果应该阻止，false 如果应该允许
     */
    fun shouldBlockDeepLink(url: String): Boolean {
        // Both timestamps start at 0, so until an event is recorded these differences are huge and
        // the first two checks fail.
        val currentTime = System.currentTimeMillis()
        val timeSinceUserInteraction = currentTime - lastUserInteractionTime
        val timeSincePageLoad = currentTime - pageLoadStartTime
        
        // 如果最近有用户交互，允许深度链接
        if (timeSinceUserInteraction < USER_INTERACTION_TIMEOUT) {
            Log.d("DeepLinkHandler", "Allowing deep link due to recent user interaction: $url")
            return false
        }
        
        // 如果页面刚开始加载且没有最近的用户主动操作，可能是自动重定向
        if (timeSincePageLoad < 3000 && !isUserInitiated) {
            // Example: touch at t=0, page start at t=500, check at t=2500. The touch is 2500 ms
            // old, the page started 2000 ms ago, and the flag was cleared at t=1500, so the link
            // is blocked here.
            Log.d("DeepLinkHandler", "Blocking auto-redirect deep link: $url")
            return true
        }
        
        // 对于支付相关的深度链接，放宽用户交互的时间窗口
        if (isPaymentDeepLink(url)) {
            // 检查是否有最近的用户交互
            if (timeSinceUserInteraction < USER_INTERACTION_TIMEOUT * 2) {
                // Example: touch and page start at t=0, check at t=3500. A payment URL passes here
                // (3500 < 4000), while any other URL is blocked below.
                Log.d("DeepLinkHandler", "Allowing payment deep link due to user interaction: $url")
                return false
            }
        }
        
        // 默认阻止自动重定向的深度链接
        Log.d("DeepLinkHandler", "Blocking deep link (no recent user interaction): $url")
        return true
    }
    
    /**
     * 判断是否是支付相关的深度链接
     */
    private fun isPaymentDeepLink(url: String): Boolean {
        val lowerUrl = url.lowercase()
        val paymentSchemes = listOf(
            "alipays://",
            "alipay://",
            "weixin://",
            "wechat://",
            "unionpay://",
            "icbc://",
            "ccb://",
            "abc://",
            "boc://",
            "cmblife://",
            "pabc://",
            "psbc://"
        )
        
        return paymentSchemes.any { lowerUrl.startsWith(it) }
    }
}
