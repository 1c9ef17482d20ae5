@file:JvmName("MainActivityKt")

package de.valvitor

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import de.valvitor.ui.navigation.NavGraph
import de.valvitor.ui.navigation.NavigationViewModel
import de.valvitor.ui.navigation.Routes
import de.valvitor.ui.theme.HarheimerTheme

@Composable
fun App(
    route: String? = null,
    onRouteHandled: () -> Unit = {}
) {
    HarheimerTheme {
        val navController: NavHostController = rememberNavController()
        val context = LocalContext.current
        val activity = context as? ComponentActivity
        val factoryName = activity?.defaultViewModelProviderFactory?.javaClass?.name
        Log.i("HILT_FACTORY", "defaultViewModelProviderFactory=$factoryName")
        val navigationViewModel: NavigationViewModel = hiltViewModel()
        // Keyed on route, so it re-runs on each new value. A null value does nothing.
        LaunchedEffect(route) {
            val target = route ?: return@LaunchedEffect
            // From inside a news screen, pop back to the Routes.NEWS entry first so the target is
            // not stacked on top of the current screen.
            if (navController.currentDestination?.route?.startsWith(Routes.NEWS) == true) {
                navController.popBackStack(Routes.NEWS, inclusive = false)
            }
            navController.navigate(target) {
                // Stops a second copy when the target is already on top.
                launchSingleTop = true
            }
            // Clearing the route afterwards lets the same route fire again later.
            onRouteHandled()
        }
        NavGraph(navController = navController, model = navigationViewModel)
    }
}

@Preview
@Composable
fun PreviewMain() {
    App()
}
