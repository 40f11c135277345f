// Stand-in for lifecycle-viewmodel's Android-only AndroidViewModel: a ViewModel made with the
// Application (see androidx.activity.ComponentActivity's default factory).
package androidx.lifecycle

import android.app.Application

/**
 * Keeps no Application, unlike lifecycle's, which getApplication() returns.
 */
open class AndroidViewModel(application: Application) : ViewModel()
