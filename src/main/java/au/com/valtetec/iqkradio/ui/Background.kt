package au.com.valtetec.iqkradio.ui

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.os.Build
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import au.com.valtetec.iqkradio.R

/**
 * The shared artwork body: the mic mandala painted full-bleed over the deep
 * base colour, with a vertical scrim so the headings read against it, and the
 * screen content drawn on top.
 */
@Composable
fun AppBackground(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(deep)) {
        // Paint the mandala into its own layer first, then shimmer it — so the
        // scrim below stays untouched.
        Image(
            painter = painterResource(id = R.drawable.bg_mic),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().mandalaShimmer(),
            contentScale = ContentScale.Crop,
        )
        // Scrim: lifts the foreground text over a busy mandala. Lightest at the
        // top, heaviest at the bottom.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to deep.copy(alpha = 0.55f),
                    0.5f to deep.copy(alpha = 0.82f),
                    1f to deep.copy(alpha = 0.97f),
                ),
            ),
        )
        // Drawn last, so the content sits above both the mandala and the scrim.
        content()
    }
}

// ─── ambient shimmer ─────────────────────────────────────────────────────────
//
// A slow, deliberately subtle light sweep across the mandala.
// Implemented as an AGSL RuntimeShader on the background image's own render
// layer (API 33+); on older APIs the modifier is a no-op and the mandala stays
// perfectly still.
//
// The shader masks by luminance, so only the bright strokes shine and the dark
// field between them stays untouched. Two staggered warm sweeps radiate from
// the top centre; `rn` is the distance from that point relative to the width.
// Each sweep repeats about every 6 s and fades in, peaks and fades out.

private const val SHIMMER_AGSL = """
uniform shader content;
uniform float2 size;
uniform float time;
half4 main(float2 coord) {
    half4 c = content.eval(coord);
    float lum = 0.3 * c.r + 0.5 * c.g + 0.2 * c.b;
    float mask = smoothstep(0.16, 0.52, lum);
    float2 ctr = float2(size.x * 0.5, 0.0);
    float rn = length(coord - ctr) / (size.x * 0.60);
    float shine = 0.0;
    for (int k = 0; k < 2; k++) {
        float w = fract(time * 0.16 + float(k) * 0.5);
        float amp = sin(3.14159265 * w);
        float band = 1.0 - smoothstep(0.0, 0.16, abs(rn - w));
        shine = max(shine, band * amp);
    }
    shine *= mask * 1.02;
    half3 hl = half3(1.0, 0.92, 0.62);
    return half4(c.rgb + hl * shine, c.a);
}
"""

/**
 * Adds the shimmer to this element's own layer. The second sweep runs half a cycle behind the
 * first, and each fades to zero at both ends of its travel.
 */
@Composable
fun Modifier.mandalaShimmer(): Modifier {
    // Below API 33 RuntimeShader doesn't exist — leave the modifier unchanged.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return this
    // Compiled once and kept across recompositions; each frame changes only its uniforms.
    val shader = remember { RuntimeShader(SHIMMER_AGSL) }
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Time runs 0 to 25 s and restarts. The shader uses fract(time * 0.16), so one sweep lasts
    // 6.25 s, and 25 × 0.16 = 4.0 is a whole number of sweeps. The restart therefore lands on the
    // same phase with no visible jump. Keep that product whole if either number changes.
    val time by transition.animateFloat(
        0f, 25f,
        infiniteRepeatable(tween(25_000, easing = LinearEasing), RepeatMode.Restart),
        label = "t",
    )
    // `time` is read inside the layer block, so each frame redoes only this layer's drawing, not
    // recomposition.
    return graphicsLayer {
        // Before layout the size is zero, and the shader divides by the width, so the effect is
        // attached only once there is a real size.
        if (size.width > 0f && size.height > 0f) {
            shader.setFloatUniform("size", size.width, size.height)
            shader.setFloatUniform("time", time)
            renderEffect = RenderEffect
                .createRuntimeShaderEffect(shader, "content")
                .asComposeRenderEffect()
        }
    }
}
