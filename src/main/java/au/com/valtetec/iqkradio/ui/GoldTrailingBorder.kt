package au.com.valtetec.iqkradio.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The panel's edge: a slow looping bright-gold light orbiting the panel's full
 *  border, 12.5 s / revolution. Drawn around the panel rect only. */
@Composable
fun GoldTrailingBorder(cornerRadius: Dp, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "panelTrail")
    // Linear easing keeps the light moving at a constant speed. The phase jumps from 1 back to 0,
    // which is the same point on the closed outline.
    val phase by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 12500, easing = LinearEasing)),
        label = "phase",
    )
    Canvas(modifier = modifier) {
        // The outline is inset by half the stroke so the stroke stays inside the canvas. The
        // corner radius shrinks by the same amount to stay concentric with the panel's corners.
        val stroke = 2.5.dp.toPx()
        val half = stroke / 2f
        val r = (cornerRadius.toPx() - half)
        val outline = Path().apply {
            addRoundRect(RoundRect(half, half, size.width - half, size.height - half, CornerRadius(r, r)))
        }
        // The path is treated as closed, so its length includes the closing edge.
        val meas = PathMeasure().apply { setPath(outline, true) }
        val len = meas.length
        // A zero-size canvas has no perimeter, so nothing is drawn.
        if (len <= 0f) return@Canvas

        // Walk the perimeter by `phase`; the lit segment covers 16% of it.
        val start = phase * len
        // For a 1000px perimeter at phase 0.9, start is 900 and end is 1060. That is drawn as
        // 900..1000 plus 0..60.
        val segLen = 0.16f * len

        val seg = Path()
        val end = start + segLen
        if (end <= len) {
            meas.getSegment(start, end, seg, true)
        } else {
            // Wrap around the end of the outline back to its start.
            meas.getSegment(start, len, seg, true)
            val rest = Path()
            meas.getSegment(0f, end - len, rest, true)
            seg.addPath(rest)
        }
        // Bright gold, slightly wider than the base stroke.
        drawPath(
            path = seg,
            color = GoldHi,
            style = Stroke(width = stroke * 1.2f, cap = StrokeCap.Round),
        )
    }
}
