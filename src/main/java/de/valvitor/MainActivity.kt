/*
 * Hosts the Compose UI in a single activity and turns notification taps into navigation. A
 * notification intent carries a route extra. onCreate or onNewIntent store that route in the
 * observable notificationRoute. App's LaunchedEffect then navigates to it and calls
 * onRouteHandled, which sets it back to null so the route is not replayed. On every resume the
 * device's push token is registered if an access or refresh token is stored, and on Android 13 and
 * later the notification permission is requested at launch.
 */
package de.valvitor

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import dagger.hilt.android.AndroidEntryPoint
import de.valvitor.notifications.HarheimerNotifications
import de.valvitor.repositories.AuthRepository
import de.valvitor.repositories.PushTokenRepository
import de.valvitor.ui.navigation.NavGraph
import de.valvitor.ui.navigation.NavigationViewModel
import de.valvitor.ui.navigation.Routes
import de.valvitor.ui.theme.HarheimerTheme
import javax.inject.Inject
import kotlinx.coroutines.launch

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    companion object {
        const val EXTRA_NOTIFICATION_ROUTE = "de.valvitor.extra.NOTIFICATION_ROUTE"
        const val EXTRA_NEWS_ID = "de.valvitor.extra.NEWS_ID"
        const val EXTRA_NOTIFICATION_TYPE = "de.valvitor.extra.NOTIFICATION_TYPE"
    }

    @Inject
    lateinit var authRepository: AuthRepository

    @Inject
    lateinit var pushTokenRepository: PushTokenRepository

    /**
     * Compose state: setting it recomposes App and restarts the LaunchedEffect keyed on the route.
     */
    private var notificationRoute by mutableStateOf<String?>(null)

    /**
     * Registered during construction, because launchers must exist before the activity is started;
     * the result is only logged, and a denial blocks nothing.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        Log.i("NOTIFICATIONS", "POST_NOTIFICATIONS granted=$granted")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestNotificationPermissionIfNeeded()
        // A recreated activity keeps its navigation, so only a fresh start follows the intent's route.
        if (savedInstanceState == null) notificationRoute = extractNotificationRoute(intent)
        setContent {
            App(
                route = notificationRoute,
                onRouteHandled = { notificationRoute = null }
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see this notification's intent
        // rather than the launching one.
        setIntent(intent)
        // A tap while the activity is already running arrives here; a missing or blank route
        // yields null, which the LaunchedEffect ignores.
        notificationRoute = extractNotificationRoute(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on each return to the foreground, so registration is repeated every time while
        // signed in.
        syncPushTokenWhenSignedIn()
    }

    private fun syncPushTokenWhenSignedIn() {
        // Either token counts as signed in; registration is skipped only when both are null or
        // blank.
        if (authRepository.getToken().isNullOrBlank() &&
            authRepository.getRefreshToken().isNullOrBlank()
        ) return

        // Launched in lifecycleScope, so the coroutine is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            pushTokenRepository.registerCurrentDevice()
        }
    }

    private fun extractNotificationRoute(intent: Intent?): String? {
        val route = intent?.getStringExtra(EXTRA_NOTIFICATION_ROUTE)
        // Whitespace-only extras are treated the same as no route.
        if (!route.isNullOrBlank()) return route
        return null
    }

    private fun requestNotificationPermissionIfNeeded() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (HarheimerNotifications.hasNotificationPermission(this)) return
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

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
        // Keyed on route. A null route exits at once, and a non-null one navigates exactly once
        // per change.
        LaunchedEffect(route) {
            val target = route ?: return@LaunchedEffect
            // When a destination whose route begins with Routes.NEWS is showing, entries above the
            // NEWS entry are popped and NEWS itself is kept, so news screens do not pile up.
            if (navController.currentDestination?.route?.startsWith(Routes.NEWS) == true) {
                navController.popBackStack(Routes.NEWS, inclusive = false)
            }
            navController.navigate(target) {
                // Avoids a duplicate entry when the target is already on top.
                launchSingleTop = true
            }
            // Resets the route to null, so a later tap carrying the same route still counts as a
            // change.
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
