// Stand-in for compose-foundation's Box and layout modifiers: the views fill their host, so Box runs
// its content and the modifiers change nothing.
package androidx.compose.foundation.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun Box(modifier: Modifier = Modifier, content: @Composable () -> Unit) = content()

fun Modifier.fillMaxSize(): Modifier = this

/**
 * Adds no padding, unlike compose-foundation.
 */
fun Modifier.systemBarsPadding(): Modifier = this
