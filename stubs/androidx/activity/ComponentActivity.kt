// Stand-in for androidx.activity's ComponentActivity (its Android artifact is not served by Maven
// Central): an Activity that owns a ViewModelStore, whose default factory makes an AndroidViewModel
// with the Application, and that hands the back key to an enabled BackHandler.
package androidx.activity

import android.app.Activity
import android.app.Application
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

open class ComponentActivity : Activity(), ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
    override val viewModelStore = ViewModelStore()

    override val defaultViewModelProviderFactory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T =
            modelClass.java.getConstructor(Application::class.java).newInstance(application)
    }

    /** Set by BackHandler while it is enabled. */
    internal var backHandler: (() -> Unit)? = null

    /** Run when the activity is destroyed (the composition that setContent started). */
    internal val onDestroyActions = mutableListOf<() -> Unit>()

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        backHandler?.invoke() ?: super.onBackPressed()
    }

    override fun onDestroy() {
        onDestroyActions.forEach { it() }
        // Clears on every destroy, unlike androidx, which keeps ViewModels through a configuration
        // change.
        viewModelStore.clear()
        super.onDestroy()
    }
}
