/*
 * Hosts the app's navigation, which starts on the notification settings screen. The roles state
 * from NavigationViewModel is collected here and passed down, so the screen recomposes when the
 * roles arrive.
 */
package de.valvitor.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import de.valvitor.ui.screens.notifications.NotificationSettingsScreen

@Composable
fun NavGraph(navController: NavHostController, model: NavigationViewModel) {
    val navigationState by model.state.collectAsState()
    NavHost(navController = navController, startDestination = Routes.NOTIFICATION_SETTINGS) {
        composable(Routes.NOTIFICATION_SETTINGS) {
            // The back button shows only when an entry lies below this one, for example after
            // navigating to the same route again.
            NotificationSettingsScreen(
                navController = navController,
                showBackButton = navController.previousBackStackEntry != null,
                navigationState = navigationState,
            )
        }
    }
}
