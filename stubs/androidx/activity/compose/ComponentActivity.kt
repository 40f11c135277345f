// Stand-in for activity-compose's setContent and BackHandler. setContent hosts a real Composition on
// the activity: a Recomposer on the main looper, global snapshot writes sent on so that state read by
// the composition (collectAsState) recomposes it, LocalView and LocalViewModelStoreOwner provided.
// Nothing is emitted: the composables put real Android views into the host view.
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

private object FrameClock : MonotonicFrameClock {
    /**
     * Runs each frame at once with the current nanoTime, unlike Compose's Android frame clock,
     * which waits for the next display frame.
     */
    override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = onFrame(System.nanoTime())
}

/**
 * Drops every node change, so no UI tree is built, unlike the real setContent, which lays
 * composables out in a ComposeView.
 */
private object NoApplier : AbstractApplier<Unit>(Unit) {
    override fun insertTopDown(index: Int, instance: Unit) {}
    override fun insertBottomUp(index: Int, instance: Unit) {}
    override fun remove(index: Int, count: Int) {}
    override fun move(from: Int, to: Int, count: Int) {}
    override fun onClear() {}
}

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val host = FrameLayout(this)
    setContentView(host)
    val scope = CoroutineScope(Dispatchers.Main + FrameClock)
    val recomposer = Recomposer(scope.coroutineContext)
    scope.launch { recomposer.runRecomposeAndApplyChanges() }
    val handler = Handler(Looper.getMainLooper())
    var applyPosted = false
    val writeObserver = Snapshot.registerGlobalWriteObserver {
        if (!applyPosted) {
            applyPosted = true
            handler.post {
                applyPosted = false
                Snapshot.sendApplyNotifications()
            }
        }
    }
    val composition = Composition(NoApplier, recomposer)
    composition.setContent {
        CompositionLocalProvider(LocalView provides host, LocalViewModelStoreOwner provides this) {
            content()
        }
    }
    onDestroyActions += {
        composition.dispose()
        writeObserver.dispose()
        recomposer.cancel()
        scope.cancel()
    }
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalView.current.context as ComponentActivity
    val currentOnBack by rememberUpdatedState(onBack)
    DisposableEffect(activity, enabled) {
        val handler = { currentOnBack() }
        if (enabled) activity.backHandler = handler
        onDispose { if (activity.backHandler === handler) activity.backHandler = null }
    }
}
