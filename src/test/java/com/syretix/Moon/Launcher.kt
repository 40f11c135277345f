package com.syretix.Moon

import android.view.View
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * Starts the app as its users do, with Robolectric as the Android host, and prints what the screen
 * holds. Not a test (Surefire does not pick it up): the README's start command runs its main, which
 * hands start() to Robolectric's runner, the only way into its Android host.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = AppHost()
        println("MainActivity started: ${app.activity.componentName.flattenToShortString()}")
        println("WebView loads: ${shadowOf(app.webView).lastLoadedUrl}")
        // Only the fullscreen flag is checked, not the navigation flag.
        val hidden = app.activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0
        println("System bars hidden: $hidden")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launcher::class.java)
            // runClasses reports nothing by itself, so failures are printed here.
            result.failures.forEach { println(it.trace) }
            // The exit status tells the caller whether start() passed.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
