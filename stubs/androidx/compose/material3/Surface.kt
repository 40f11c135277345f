// Stand-in for material3's Surface: runs its content; the page draws its own background.
package androidx.compose.material3

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun Surface(modifier: Modifier = Modifier, content: @Composable () -> Unit) = content()
