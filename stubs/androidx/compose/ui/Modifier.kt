// Stand-in for androidx.compose.ui.Modifier (compose-ui is not served by Maven Central). The views
// here are real Android views that fill their host, so a modifier carries nothing.
package androidx.compose.ui

/**
 * Has no then or fold, unlike compose-ui.
 */
interface Modifier {
    companion object : Modifier
}
