/*
 * Defines the club's colours and a light Material theme that maps them to the primary, container,
 * secondary and on-surface roles.
 */
package de.valvitor.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The club's colours: a blue for actions and highlights, slate greys for text.
val primary100 = Color(0xFFDBEAFE)
val primary600 = Color(0xFF2563EB)
val accent500 = Color(0xFF64748B)
val accent700 = Color(0xFF334155)
val accent900 = Color(0xFF0F172A)

@Composable
fun HarheimerTheme(content: @Composable () -> Unit) {
    // Colour roles not set here keep the light scheme's defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = primary600,
            primaryContainer = primary100,
            secondary = accent700,
            onSurface = accent900,
        ),
        content = content,
    )
}
