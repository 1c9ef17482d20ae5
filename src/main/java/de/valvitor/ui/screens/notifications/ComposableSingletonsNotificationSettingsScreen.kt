/*
 * Holds fixed composable lambdas for the notification settings screen: button labels and a loading
 * list item. Each is created once as a field of this object, so every use shares the same instance
 * instead of building a new lambda.
 */
package de.valvitor.ui.screens.notifications

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import de.valvitor.ui.components.LoadingState
import de.valvitor.ui.theme.primary600

internal object ComposableSingletonsNotificationSettingsScreen {
    @JvmField
    val internBackButtonLabel: @Composable RowScope.() -> Unit = {
        Text("<  Intern", color = primary600, fontWeight = FontWeight.SemiBold)
    }

    @JvmField
    val requestPermissionLabel: @Composable RowScope.() -> Unit = {
        Text("Berechtigung anfordern")
    }

    @JvmField
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingState(message = "Benachrichtigungseinstellungen werden geladen...")
    }

    @JvmField
    val reloadLabel: @Composable RowScope.() -> Unit = {
        Text("Erneut laden")
    }
}
