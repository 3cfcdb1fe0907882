package au.com.valtetec.iqkradio.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.geometry.Offset
import kotlin.ranges.coerceAtMost

/**
 * Gold 3D header text.
 *
 * Unless [flat] is set, a dark hard-offset copy (1.6 dp, 2.2 dp, no blur) is drawn
 * underneath as the extrusion edge. On top, the text is filled with the [goldMetal]
 * gradient and given a soft black shadow.
 *
 * Auto-fits to the available width: font size and tracking are scaled down so the
 * single line does not overflow, and the text is centred.
 */
@Composable
fun Gem3DText(
    text: String,
    maxFontSize: TextUnit,
    fontFamily: FontFamily? = null,
    fontWeight: FontWeight? = FontWeight.Bold,
    tracking: TextUnit = 0.sp,
    flat: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // maxWidth comes from the parent's constraints; fillMaxWidth makes the text layers centre
    // across that full width.
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        val measurer = rememberTextMeasurer()
        val density = LocalDensity.current
        // 4% of the width is kept as margin. An unbounded width gives an infinite target, so the
        // scale below stays 1.
        val maxWidthPx = with(density) { maxWidth.toPx() } * 0.96f

        // Auto-fit: measure at max size; if it overflows, scale down.
        val baseStyle = TextStyle(
            fontSize = maxFontSize,
            fontWeight = fontWeight,
            fontFamily = fontFamily,
            letterSpacing = tracking,
        )
        // Measured as one unwrapped line, the same way both layers are drawn, so the width is the
        // whole line.
        val baseLayout = measurer.measure(text = text, style = baseStyle, softWrap = false, maxLines = 1)
        // The scale only shrinks, never enlarges. Empty text measures 0 wide and keeps scale 1
        // instead of dividing by zero. Example: a 576 px target and an 800 px line give 0.72.
        val scale = if (baseLayout.size.width > 0) {
            (maxWidthPx / baseLayout.size.width).coerceAtMost(1f)
        } else 1f

        // Size and tracking shrink by the same factor so the spacing stays in proportion: 32 sp at
        // 0.72 becomes 23.04 sp.
        val fitSize = (maxFontSize.value * scale).sp
        val fitTrack = (tracking.value * scale).sp

        // Both layers share the top-left origin. Later children draw on top, so the dark copy sits
        // under the gold text.
        Box(contentAlignment = Alignment.TopStart) {
            // Dark solid extrusion layer — hard offset, no blur.
            if (!flat) {
                // This layer matches the gold layer's size, tracking, width and alignment, so only
                // the offset separates them.
                Text(
                    text = text,
                    textAlign = TextAlign.Center,
                    softWrap = false,
                    maxLines = 1,
                    style = TextStyle(
                        color = Color(0xFF2E2107),
                        fontSize = fitSize,
                        fontWeight = fontWeight,
                        fontFamily = fontFamily,
                        letterSpacing = fitTrack,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .offset(x = 1.6.dp, y = 2.2.dp),
                )
            }
            // Main gold-filled 3D text.
            Text(
                text = text,
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1,
                style = TextStyle(
                    brush = goldMetal,
                    fontSize = fitSize,
                    fontWeight = fontWeight,
                    fontFamily = fontFamily,
                    letterSpacing = fitTrack,
                    shadow = Shadow(
                        color = Color.Black.copy(alpha = 0.55f),
                        offset = Offset(0f, 2f),
                        blurRadius = 3f,
                    ),
                ),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
