/*
 * Two Modifier extensions used across the UI: a tap handler with no visual feedback, and a rounded
 * panel with a vertical gradient fill and a gold frame.
 */
package au.com.valtetec.iqkradio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Tap without a ripple. */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    this.clickable(interactionSource = MutableInteractionSource(), indication = null, onClick = onClick)

/** Frosted-glass panel surface with a gold frame. */
fun Modifier.glassPanel(corner: Dp = 30.dp): Modifier {
    // Clip, background and border all share this one shape. Clipping first cuts the gradient to
    // the rounded corners, so the fill and the frame follow the same outline.
    val shape = RoundedCornerShape(corner)
    return this
        .clip(shape)
        .background(Brush.verticalGradient(listOf(TintGreen.copy(alpha = .30f), Deep.copy(alpha = .58f))))
        .border(2.5.dp, PanelEdgeGold, shape)
}
