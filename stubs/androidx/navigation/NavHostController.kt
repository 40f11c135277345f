// Stand-in for navigation-compose's NavHostController: HomeScreen takes one, nothing navigates.
package androidx.navigation

import android.content.Context

/**
 * Extends nothing, unlike navigation's, which is a NavController.
 */
open class NavHostController(context: Context)
