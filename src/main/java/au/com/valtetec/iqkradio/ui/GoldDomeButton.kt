/*
 * Draws a round, tappable gold button with a centred dark icon. The Box is sized to buttonSize,
 * then gets a circular shadow, a radial-gradient fill painted behind its content, a pale
 * translucent ring and a click handler with no ripple. The shadow comes before drawBehind, so the
 * fill is clipped to the circle and sits on top of the shadow.
 */
package au.com.valtetec.iqkradio.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 3-D gold dome nav button: radial-gradient dome, gold ring, soft shadow, dark glyph. */
@Composable
fun GoldDomeButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit, buttonSize: Dp = 44.dp) {
    Box(
        modifier = Modifier
            .size(buttonSize)
            .shadow(6.dp, CircleShape)
            .drawBehind {
                // The highlight sits up and to the left of centre, at 40% across and 32% down. The
                // gradient radius is 72% of the width, about 31.7 dp at the default 44 dp, so it
                // fades toward the lower right.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(Color(0xFFFFEEB8), Color(0xFFDBA130), Color(0xFF855C17)),
                        center = Offset(size.width * 0.4f, size.height * 0.32f),
                        radius = size.width * 0.72f,
                    ),
                )
            }
            .border(1.dp, Color(0xFFFFF7D9).copy(alpha = 0.75f), CircleShape)
            .clickableNoRipple(onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is 44% of the button, 19.36 dp at the default size, which leaves a gold margin
        // around it.
        Icon(icon, contentDescription, modifier = Modifier.size(buttonSize * 0.44f), tint = Color(0xFF4D3308))
    }
}
