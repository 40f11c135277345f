/*
 * Creates the app's single WebView, set up by configureForQRDisplay and loading the base_url
 * resource, and publishes it with the full-screen flag. The state is fixed at construction, and
 * the WebView is destroyed when the view model is cleared.
 */
package com.syretix.Moon.presentation.home

import android.app.Application
import android.webkit.WebView
import androidx.lifecycle.AndroidViewModel
import com.syretix.Moon.R
import com.syretix.Moon.utils.configureForQRDisplay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

data class HomeUiState(
    val webView: WebView,
    val isFullScreen: Boolean,
)

/**
 * Owns the app's one WebView, so that it outlives the screen that shows it.
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {
    private val webView = WebView(application).apply {
        configureForQRDisplay()
        loadUrl(application.getString(R.string.base_url))
    }

    /**
     * The MutableStateFlow is not kept, so no new value can ever be emitted. toBoolean gives true
     * only for "true" in any case, and false for any other text.
     */
    val stateFlow: StateFlow<HomeUiState> = MutableStateFlow(
        HomeUiState(
            webView = webView,
            isFullScreen = application.getString(R.string.isFullScreen).toBoolean(),
        )
    ).asStateFlow()

    override fun onCleared() {
        webView.destroy()
    }
}
