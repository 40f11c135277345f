// Stand-in for compose-ui-tooling's @Preview marker; nothing here renders previews.
package androidx.compose.ui.tooling.preview

/**
 * Takes no arguments, unlike compose-ui-tooling's.
 */
annotation class Preview
