// Stand-in for compose-ui's AndroidView: puts the factory's view into the host view (LocalView)
// once, and runs update on it at each composition.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView

/**
 * Ignores modifier, unlike compose-ui, which applies it to the view.
 */
@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = {},
) {
    val host = LocalView.current as ViewGroup
    val view = remember { factory(host.context).also { host.addView(it) } }
    update(view)
}
