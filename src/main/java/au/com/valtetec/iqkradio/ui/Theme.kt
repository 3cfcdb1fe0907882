/*
 * Holds the brand palette and two metallic gold gradients, and builds a single dark Material 3
 * colour scheme from them. ValteTecTheme wraps composable content in MaterialTheme with that
 * scheme, so Material components inside use gold as primary and the deep greens as background and
 * surface.
 */
package au.com.valtetec.iqkradio.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Brand colours. */
val Deep = Color(0xFF04261D)        // app background
val Mid = Color(0xFF0B3A2E)         // surfaces
val TintGreen = Color(0xFF2B8F65)

/** The wordmark gold. */
val Gold = Color(0xFFD4AF52)
val GoldHi = Color(0xFFFFEEB4)
val Accent = Color(0xFF3BD782)

/** Metallic gold vertical gradient. */
val GoldMetal: Brush = Brush.verticalGradient(
    0.0f to Color(0xFF7A5A12),
    0.26f to Color(0xFFFCEFBE),
    0.50f to Color(0xFFD2A53C),
    0.70f to Color(0xFFFFF7DC),
    1.0f to Color(0xFF7A5A12),
)

/** Metallic gold vertical gradient for panel edges. */
val PanelEdgeGold: Brush = Brush.verticalGradient(
    0.0f to Color(0xFFFFF6CC),
    0.18f to Color(0xFFD2A53C),
    0.40f to Color(0xFFFCEFBE),
    0.62f to Color(0xFFD2A53C),
    0.82f to Color(0xFFFFF7DC),
    1.0f to Color(0xFF9A7320),
)

/**
 * Roles not set here keep the darkColorScheme defaults; text drawn on gold uses the background
 * green.
 */
private val scheme = darkColorScheme(
    primary = Gold,
    onPrimary = Deep,
    background = Deep,
    onBackground = Color.White,
    surface = Mid,
    onSurface = Color.White,
)

/**
 * There is no light scheme, so the colours stay the same whatever the system setting is.
 */
@Composable
fun ValteTecTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, content = content)
}
