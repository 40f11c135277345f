/*
 * Hosts the home screen in Compose and, when the activity ends, releases DownloadTracker's
 * receiver before the activity's own teardown runs.
 */
package com.syretix.Moon

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.syretix.Moon.presentation.home.HomeScreen
import com.syretix.Moon.utils.DownloadTracker

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // remember keeps one NavHostController across recompositions; the screen's back action
            // ends the activity.
            HomeScreen(
                navController = remember { NavHostController(this) },
                onBackPress = { finish() },
            )
        }
    }

    override fun onDestroy() {
        // Lets go of the download receiver that DownloadTracker registered with this activity.
        DownloadTracker.getInstance().cleanup(this)
        super.onDestroy()
    }
}
