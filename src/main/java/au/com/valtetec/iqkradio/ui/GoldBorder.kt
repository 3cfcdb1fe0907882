/*
 * Draws a rounded gold outline over the content, shaded by a gradient along the top-left to
 * bottom-right diagonal. An infinite transition moves a highlight position from 0 to 1 every 2.4
 * s. Each frame rebuilds the gradient stops around that position.
 */
package au.com.valtetec.iqkradio.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/**
 * Gold "trail" border — a rounded gold stroke drawn over the content, with a
 * brighter highlight that sweeps diagonally along the gradient in a loop.
 */
@Composable
fun Modifier.goldTrailBorder(cornerRadius: Dp, width: Dp): Modifier {
    val transition = rememberInfiniteTransition(label = "trail")
    val head by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing)),
        label = "sheen",
    )
    val trailWidth = 0.14f  // fraction of the gradient the highlight fades over on each side
    return this.drawWithContent {
        // Content is drawn first, so the stroke paints on top of it.
        drawContent()
        val stroke = width.toPx()
        val gold = Gold.copy(alpha = 0.75f)
        val a = (head - trailWidth).coerceIn(0f, 1f)
        val b = (head + trailWidth).coerceIn(0f, 1f)
        // distinctBy keeps the first stop at each offset. At head 0, the plain gold stop at 0 wins
        // over GoldHi, and sorting keeps the offsets ascending.
        val stops = buildList {
            add(0f to gold)
            if (a > 0f) add(a to gold)
            add(head.coerceIn(0f, 1f) to GoldHi)
            if (b < 1f) add(b to gold)
            add(1f to gold)
        }.distinctBy { it.first }.sortedBy { it.first }.toTypedArray()
        // The rectangle is inset by half the stroke width, so the whole stroke stays inside the
        // bounds.
        drawRoundRect(
            brush = Brush.linearGradient(
                colorStops = stops,
                start = Offset(0f, 0f),
                end = Offset(size.width, size.height),
            ),
            topLeft = Offset(stroke / 2, stroke / 2),
            size = Size(size.width - stroke, size.height - stroke),
            cornerRadius = CornerRadius(cornerRadius.toPx()),
            style = Stroke(width = stroke),
        )
    }
}
