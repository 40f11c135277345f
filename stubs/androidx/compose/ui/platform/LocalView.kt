// Stand-in for compose-ui's LocalView: the Android view that hosts the composition (given by
// androidx.activity.compose.setContent).
package androidx.compose.ui.platform

import android.view.View
import androidx.compose.runtime.staticCompositionLocalOf

val LocalView = staticCompositionLocalOf<View> { error("CompositionLocal LocalView not present") }
