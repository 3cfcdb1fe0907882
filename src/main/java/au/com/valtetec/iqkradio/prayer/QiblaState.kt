package au.com.valtetec.iqkradio.prayer

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import kotlin.math.abs

// ── State ────────────────────────────────────────────────────────────────────

@Stable
class QiblaState {
    var heading by mutableStateOf(0f)          // compass azimuth, 0..360 (phone top)
    var pitch by mutableStateOf(-90f)          // -90 = held upright facing the horizon
    var roll by mutableStateOf(0f)             // phone lean
    var bearing by mutableStateOf(bearingToKaaba(SYDNEY[0], SYDNEY[1])) // bearing to the Kaaba, Sydney by default
    var hasHeading by mutableStateOf(false)
    var needsCalibration by mutableStateOf(false)
    var satellite by mutableStateOf<ImageBitmap?>(null)

    // bearing minus heading, wrapped to −180..180 (signed turn to face Qibla)
    val relativeQibla: Float get() {
        // Kotlin % keeps the dividend's sign, so d starts in -360..360 before wrapping. Example:
        // bearing 10, heading 350 gives -340, which wraps to 20.
        var d = ((bearing - heading) % 360.0).toFloat()
        if (d > 180f) d -= 360f
        if (d < -180f) d += 360f
        return d
    }

    // 0° = held upright facing the horizon, 90° = pointing straight up
    val cameraElevation: Float get() = pitch + 90f

    /**
     * Aligned means within 5° either side of the Qibla bearing.
     */
    val aligned: Boolean get() = hasHeading && abs(relativeQibla) < 5f

    fun smoothHeadingTo(target: Float) {
        // shortest angular difference, in ±180
        var diff = (target - heading) % 360f
        if (diff > 180f) diff -= 360f
        if (diff < -180f) diff += 360f
        // The double modulo keeps the result in 0..360. Example: heading 2 toward 340 gives diff
        // -22, so 2 - 4.4 = -2.4, which becomes 357.6.
        heading = ((heading + diff * 0.2f) % 360f + 360f) % 360f
    }
}
