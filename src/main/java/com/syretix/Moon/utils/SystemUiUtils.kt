package com.syretix.Moon.utils

import android.app.Activity
import android.view.View

/**
 * Hides the status and navigation bars (swiping brings them back for a while), or shows them again.
 */
@Suppress("DEPRECATION")
fun hideSystemUi(activity: Activity, isFullScreen: Boolean) {
    // Assigning replaces every flag the decor view had, and false clears them all rather than only
    // these three.
    activity.window.decorView.systemUiVisibility = if (isFullScreen) {
        View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    } else {
        View.SYSTEM_UI_FLAG_VISIBLE
    }
}
